/*
 * Reports a failed filter-options update as complete(false, message), passing on the exception's
 * message, which may be null.
 */
package com.galnetix.fmd.utils

import com.google.android.gms.tasks.OnFailureListener

internal class FDatabaseManagerUpdateUserFilterOptionsFailureClosure(
    private val complete: (success: Boolean, message: String?) -> Unit
) : OnFailureListener {

    override fun onFailure(exception: Exception) {
        complete(false, exception.message)
    }
}
