/*
 * Watches rents child by child and forwards each as a Rent keyed by its snapshot key; the
 * constructor takes changed before added. A new rent is emitted once through added, and two
 * manager lookups fill in its dumpster and the other party's user. The current user from
 * AppManager fills the caller's own side. Each finished lookup re-emits the same Rent object
 * through changed.
 */
package com.galnetix.fmd.utils

import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.galnetix.fmd.models.Rent

class FDatabaseManagerObserveMyRentsClosure(
    private val manager: FDatabaseManager,
    private val changed: (Rent) -> Unit,
    private val added: (Rent) -> Unit,
    private val removed: (Rent) -> Unit
) : ChildEventListener {

    override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}

    override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
        val rent = snapshot.getValue(Rent::class.java)
        if (rent != null && snapshot.key != null) {
            rent.key = snapshot.key!!
            changed(rent)
        }
    }

    override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
        val rent = snapshot.getValue(Rent::class.java)
        if (rent != null && snapshot.key != null) {
            rent.key = snapshot.key!!

            // The dumpster result is assigned even when null, and changed still fires.
            manager.getDumpsterInformation(rent.dumpsterId) { dumpster, _ ->
                rent.dumpster = dumpster
                changed(rent)
            }

            // When the current user is a DUMPEE, they fill dumpee and the owner is fetched by
            // userId. Otherwise they fill dumpsterUser and the dumpee is fetched by dumpeeId.
            if (AppManager.getInstance().userType == UserType.DUMPEE) {
                rent.dumpee = AppManager.getInstance().currentUser
                manager.getUserInformation(rent.userId) { user ->
                    rent.dumpsterUser = user
                    changed(rent)
                }
            } else {
                rent.dumpsterUser = AppManager.getInstance().currentUser
                manager.getUserInformation(rent.dumpeeId) { user ->
                    rent.dumpee = user
                    changed(rent)
                }
            }

            added(rent)
        }
    }

    override fun onChildRemoved(snapshot: DataSnapshot) {
        val rent = snapshot.getValue(Rent::class.java)
        if (rent != null && snapshot.key != null) {
            rent.key = snapshot.key!!
            removed(rent)
        }
    }

    override fun onCancelled(error: DatabaseError) {}
}
