/*
 * Turns a value snapshot of one dumpster into a Dumpster, stamps it with the snapshot's key and
 * passes it to changed; cancellation does nothing.
 */
package com.galnetix.fmd.utils

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.galnetix.fmd.models.Dumpster

class FDatabaseManagerObserveDumpsterChangeClosure(
    private val changed: (Dumpster) -> Unit
) : ValueEventListener {

    override fun onDataChange(snapshot: DataSnapshot?) {
        val dumpster: Dumpster? = snapshot?.getValue(Dumpster::class.java)
        // Snapshots that do not map to a Dumpster or have no key are dropped without a callback.
        if (dumpster != null && snapshot?.key != null) {
            dumpster.key = snapshot.key!!
            changed(dumpster)
        }
    }

    override fun onCancelled(error: DatabaseError?) {}
}
