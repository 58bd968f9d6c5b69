/*
 * Turns a database write completion into an optional (success, message) callback: (true, null) on
 * success, (false, error message) on failure; a null callback drops the result.
 */
package com.galnetix.fmd.utils

import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference

internal class FDatabaseManagerDumpsterEnableClosure(private val complete: ((Boolean, String?) -> Unit)?) : DatabaseReference.CompletionListener {
    override fun onComplete(e: DatabaseError?, ref: DatabaseReference?) {
        if (e == null) {
            complete?.invoke(true, null)
        } else {
            complete?.invoke(false, e.message)
        }
    }
}
