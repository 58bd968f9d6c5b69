/*
 * Listens to a dumpster list child by child, maps each added, changed or removed snapshot to a
 * Dumpster keyed by its snapshot key, and forwards it to the matching callback. A new dumpster
 * with a userId then has its user fetched through the manager, so callers get added first and
 * later a changed call for the same object with its user filled in. Moves and cancellation are
 * ignored.
 */
package com.galnetix.fmd.utils

import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.galnetix.fmd.models.Dumpster

class FDatabaseManagerObserveDumpstersClosure(
    private val manager: FDatabaseManager,
    private val added: (Dumpster) -> Unit,
    private val changed: (Dumpster) -> Unit,
    private val removed: (Dumpster) -> Unit
) : ChildEventListener {

    override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}

    override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
        val dumpster = snapshot.getValue(Dumpster::class.java)
        if (dumpster != null && snapshot.key != null) {
            dumpster.key = snapshot.key!!
            changed(dumpster)
        }
    }

    override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
        val dumpster = snapshot.getValue(Dumpster::class.java)
        if (dumpster != null && snapshot.key != null) {
            dumpster.key = snapshot.key!!
            added(dumpster)
            // The user lookup completes later; a null user adds nothing to the dumpster and sends
            // no changed call.
            if (dumpster.userId != null) {
                manager.getUserInformation(dumpster.userId!!) {
                    if (it != null) {
                        dumpster.user = it
                        changed(dumpster)
                    }
                }
            }
        }
    }

    override fun onChildRemoved(snapshot: DataSnapshot) {
        val dumpster = snapshot.getValue(Dumpster::class.java)
        if (dumpster != null && snapshot.key != null) {
            dumpster.key = snapshot.key!!
            removed(dumpster)
        }
    }

    override fun onCancelled(error: DatabaseError) {}
}
