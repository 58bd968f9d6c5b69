/*
 * Adapts a database write's completion to a (success, message) callback: no error gives (true,
 * null), and an error gives false with the error's message.
 */
package com.galnetix.fmd.utils

import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference

internal class FDatabaseManagerUpdateDumpsterClosure(
    private val complete: (success: Boolean, message: String?) -> Unit
) : DatabaseReference.CompletionListener {

    override fun onComplete(error: DatabaseError?, reference: DatabaseReference) {
        if (error == null) {
            complete(true, null)
        } else {
            complete(false, error.message)
        }
    }
}
