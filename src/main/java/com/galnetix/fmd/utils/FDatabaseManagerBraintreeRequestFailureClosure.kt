/*
 * Reports a failed call as complete(false, map). The map holds the exception's message, which may
 * be null, under the key error.
 */
package com.galnetix.fmd.utils

import com.google.android.gms.tasks.OnFailureListener

internal class FDatabaseManagerBraintreeRequestFailureClosure(private val complete: (Boolean, Any?) -> Unit) : OnFailureListener {
    override fun onFailure(exception: Exception) {
        val result = HashMap<String, Any?>()
        result["error"] = exception.message
        complete(false, result)
    }
}
