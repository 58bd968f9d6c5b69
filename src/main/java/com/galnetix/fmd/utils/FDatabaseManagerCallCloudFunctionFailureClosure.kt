/*
 * Reports a failed callable function as complete(false, message), using the exception's message,
 * which may be null.
 */
package com.galnetix.fmd.utils

import com.google.android.gms.tasks.OnFailureListener

internal class FDatabaseManagerCallCloudFunctionFailureClosure(private val complete: (Boolean, String?) -> Unit) : OnFailureListener {
    override fun onFailure(exception: Exception) {
        complete(false, exception.message)
    }
}
