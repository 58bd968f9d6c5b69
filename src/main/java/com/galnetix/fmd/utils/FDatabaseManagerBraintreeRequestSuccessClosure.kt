/*
 * Reports a successful callable function as complete(true, data), passing the result's data on
 * unchanged, whatever its type and even when null.
 */
package com.galnetix.fmd.utils

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.functions.HttpsCallableResult

internal class FDatabaseManagerBraintreeRequestSuccessClosure(private val complete: (Boolean, Any?) -> Unit) : OnSuccessListener<HttpsCallableResult> {
    override fun onSuccess(result: HttpsCallableResult) {
        val response = result.data
        complete(true, response)
    }
}
