/*
 * Decodes a snapshot into a Rent for the callback, or reports (null, "Cancelled operation") when
 * the snapshot is null.
 */
package com.galnetix.fmd.utils

import com.google.firebase.database.DataSnapshot
import com.galnetix.fmd.models.Rent

internal class FDatabaseManagerGetRentInformationClosure(private val complete: (Rent?, String?) -> Unit) : (DataSnapshot?) -> Unit {
    override fun invoke(snapshot: DataSnapshot?) {
        if (snapshot != null) {
            // An empty node decodes to a null rent with no message.
            val rent = snapshot.getValue(Rent::class.java)
            complete(rent, null)
        } else {
            complete(null, "Cancelled operation")
        }
    }
}
