/*
 * Handles a rent-removed event for a weakly held fragment. It removes the cached rent with the
 * matching key from mAllRents, then calls removedRent with the event's rent rather than the cached
 * copy.
 */
package com.galnetix.fmd.fragment.dumpster

import com.galnetix.fmd.models.Rent
import java.lang.ref.WeakReference

internal class MyDumpsterListFragmentObserveMyRentsAndDumpstersRentRemovedClosure(private val weakReference: WeakReference<MyDumpsterListFragment>) : (Rent) -> Unit {
    override fun invoke(it: Rent) {
        val existingRent = weakReference.get()?.mAllRents?.first { elem -> elem.key == it.key }
        if (existingRent != null) {
            weakReference.get()?.mAllRents?.remove(existingRent)
        }
        weakReference.get()?.removedRent(it)
    }
}
