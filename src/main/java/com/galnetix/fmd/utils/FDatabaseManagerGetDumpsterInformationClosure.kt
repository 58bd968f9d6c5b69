/*
 * Decodes a snapshot into a Dumpster for the callback; a null snapshot gives (null, "Cancelled
 * operation").
 */
package com.galnetix.fmd.utils

import com.google.firebase.database.DataSnapshot
import com.galnetix.fmd.models.Dumpster

internal class FDatabaseManagerGetDumpsterInformationClosure(private val complete: (Dumpster?, String?) -> Unit) : (DataSnapshot?) -> Unit {
    override fun invoke(snapshot: DataSnapshot?) {
        if (snapshot != null) {
            // If the node holds no data the dumpster is null with no error message.
            val selected = snapshot.getValue(Dumpster::class.java)
            complete(selected, null)
        } else {
            complete(null,"Cancelled operation")
        }
    }
}
