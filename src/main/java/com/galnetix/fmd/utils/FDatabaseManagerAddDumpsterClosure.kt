/*
 * Turns a database write completion into a (success, text) callback: the dumpster id on success,
 * the error message on failure.
 */
package com.galnetix.fmd.utils

import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference

internal class FDatabaseManagerAddDumpsterClosure(private val complete: (Boolean, String?) -> Unit, private val dumpsterId: String) : DatabaseReference.CompletionListener {
    override fun onComplete(e: DatabaseError?, reference: DatabaseReference?) {
        // A null error means the write succeeded.
        if (e == null) {
            complete(true, dumpsterId)
        } else {
            complete(false, e.message)
        }
    }
}
