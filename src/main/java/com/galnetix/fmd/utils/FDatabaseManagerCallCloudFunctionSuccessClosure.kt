/*
 * Maps a callable function's result to complete(status, message). A map's status counts as false
 * unless it is a Boolean. Its message is passed when present, otherwise a placeholder is used. A
 * non-map result counts as success with no message.
 */
package com.galnetix.fmd.utils

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.functions.HttpsCallableResult

internal class FDatabaseManagerCallCloudFunctionSuccessClosure(private val complete: (Boolean, String?) -> Unit) : OnSuccessListener<HttpsCallableResult> {
    override fun onSuccess(result: HttpsCallableResult) {
        val resultMap = result.data as? HashMap<String, Any?>
        if (resultMap != null) {
            val status = resultMap["status"] as? Boolean ?: false
            val message = resultMap["message"] as? String
            if (message != null) {
                complete(status, message)
            } else {
                // No message: report success if a data entry is present
                val data = resultMap["data"]
                // For example, {status: true, data: {...}} gives complete(true, "success"), while
                // {status: true} alone gives complete(true, null).
                if (data != null) {
                    complete(status, "success")
                } else {
                    complete(status, null)
                }
            }
        } else {
            // Result is not a map
            complete(true, null)
        }
    }
}
