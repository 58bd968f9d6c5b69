/*
 * Reports any failure of the account lookup as complete(false, null) and discards the exception.
 */
package com.galnetix.fmd.utils

import com.google.android.gms.tasks.OnFailureListener

internal class FDatabaseManagerRetrieveStripeAccountFailureClosure(
    private val complete: (success: Boolean, data: HashMap<String, Any?>?) -> Unit
) : OnFailureListener {

    override fun onFailure(exception: Exception) {
        complete(false, null)
    }
}
