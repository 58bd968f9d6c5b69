/*
 * Unwraps a (success, result) response into a (success, string) callback, logging and stringifying
 * the result on failure.
 */
package com.galnetix.fmd.utils

import android.util.Log

internal class FDatabaseManagerGetBraintreeClientTokenClosure(private val complete: (Boolean, String?) -> Unit) : (Boolean, Any?) -> Unit {
    override fun invoke(success: Boolean, result: Any?) {
        if (success) {
            // A successful result must be a String, or this cast throws.
            val clientToken = result as String
            complete(success, clientToken)
        } else {
            Log.d("Braintree", result.toString())
            complete(success, result.toString())
        }
    }
}
