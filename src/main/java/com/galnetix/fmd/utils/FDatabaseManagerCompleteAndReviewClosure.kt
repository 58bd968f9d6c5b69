/*
 * Turns a database write completion into (success, message): (true, null) when no error came back,
 * otherwise (false, error message).
 */
package com.galnetix.fmd.utils

import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference

internal class FDatabaseManagerCompleteAndReviewClosure(private val complete: (Boolean, String?) -> Unit) : DatabaseReference.CompletionListener {
    override fun onComplete(e: DatabaseError?, reference: DatabaseReference?) {
        if (e != null) {
            complete(false, e.message)
        } else {
            complete(true, null)
        }
    }
}
