/*
 * Maps a database write's completion to complete: a non-null error gives (false, its message), and
 * a null error gives (true, null).
 */
package com.galnetix.fmd.utils

import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference

internal class FDatabaseManagerWriteReviewForDumpeeClosure(
    private val complete: (success: Boolean, message: String?) -> Unit
) : DatabaseReference.CompletionListener {

    override fun onComplete(error: DatabaseError?, reference: DatabaseReference) {
        if (error != null) {
            complete(false, error.message)
        } else {
            complete(true, null)
        }
    }
}
