/*
 * Reports the account lookup's result. Only a HashMap whose status is Boolean true succeeds, and
 * its data entry is passed on as the account map. Any other shape gives complete(false, null).
 */
package com.galnetix.fmd.utils

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.functions.HttpsCallableResult

internal class FDatabaseManagerRetrieveStripeAccountSuccessClosure(
    private val complete: (success: Boolean, data: HashMap<String, Any?>?) -> Unit
) : OnSuccessListener<HttpsCallableResult> {

    override fun onSuccess(result: HttpsCallableResult) {
        val data = result.data
        if (data is HashMap<*, *>) {
            val status = data["status"] as? Boolean ?: false
            val accountData = data["data"]
            if (status) {
                // A missing data entry still counts as success, with null as the map.
                complete(true, accountData as HashMap<String, Any?>?)
            } else {
                complete(false, null)
            }
        } else {
            complete(false, null)
        }
    }
}
