/*
 * Gives the callback the snapshot value when it is a String, otherwise null, even for a null
 * snapshot.
 */
package com.galnetix.fmd.utils

import com.google.firebase.database.DataSnapshot

internal class FDatabaseManagerGetEmailFromPhoneNumberClosure(private val complete: (String?) -> Unit) : (DataSnapshot?) -> Unit {
    override fun invoke(snapshot: DataSnapshot?) {
        complete(snapshot?.value as? String)
    }
}
