/*
 * Passes successes through unchanged; on failure logs the result and forwards its string form
 * instead.
 */
package com.galnetix.fmd.utils

import android.util.Log

internal class FDatabaseManagerCheckoutClosure(private val complete: (Boolean, Any?) -> Unit) : (Boolean, Any?) -> Unit {
    override fun invoke(success: Boolean, result: Any?) {
        if (success) {
            complete(success, result)
        } else {
            Log.d("Braintree", result.toString())
            // A null result becomes the text "null" here.
            complete(success, result.toString())
        }
    }
}
