/*
 * Listener for a deleted rent that removes the first list entry with the same key and then tells
 * the fragment.
 */
package com.galnetix.fmd.fragment.dumpee

import com.galnetix.fmd.models.Rent

import java.lang.ref.WeakReference

internal class FilteredDumpstersListFragmentObserveMyDumpstersRentRemovedClosure(private val fragmentRef: WeakReference<FilteredDumpstersListFragment>) : ((Rent) -> Unit) {
    override fun invoke(rent: Rent) {
        // first throws when no rent has the key, so removedRent is not reached in that case.
        fragmentRef.get()?.mAllRents?.let { it.remove(fragmentRef.get()?.mAllRents?.first { d -> d.key == rent.key }) }
        fragmentRef.get()?.removedRent(rent)
    }
}
