/*
 * Turns a database write completion into (success, text), giving the rent id it was built with on
 * success and the error message otherwise.
 */
package com.galnetix.fmd.utils

import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference

internal class FDatabaseManagerCreateRentClosure(private val complete: (Boolean, String?) -> Unit, private val rentId: String) : DatabaseReference.CompletionListener {
    override fun onComplete(e: DatabaseError?, ref: DatabaseReference?) {
        if (e == null) {
            complete(true, rentId)
        } else {
            complete(false, e.message)
        }
    }
}
