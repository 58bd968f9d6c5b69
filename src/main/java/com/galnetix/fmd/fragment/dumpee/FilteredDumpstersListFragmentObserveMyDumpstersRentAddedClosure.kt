/*
 * Listener for a new rent that appends it to the fragment's rent list and then lets the fragment
 * update its view.
 */
package com.galnetix.fmd.fragment.dumpee

import com.galnetix.fmd.models.Rent

import java.lang.ref.WeakReference

internal class FilteredDumpstersListFragmentObserveMyDumpstersRentAddedClosure(private val fragmentRef: WeakReference<FilteredDumpstersListFragment>) : ((Rent) -> Unit) {
    override fun invoke(rent: Rent) {
        fragmentRef.get()?.mAllRents?.add(rent)
        fragmentRef.get()?.addedRent(rent)
    }
}
