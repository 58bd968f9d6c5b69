/*
 * Appends an added rent to the weakly held fragment's mAllRents, then calls its addedRent. Both
 * are skipped once the fragment is gone.
 */
package com.galnetix.fmd.fragment.dumpster

import com.galnetix.fmd.models.Rent
import java.lang.ref.WeakReference

internal class MyDumpsterListFragmentObserveMyRentsAndDumpstersRentAddedClosure(private val weakReference: WeakReference<MyDumpsterListFragment>) : (Rent) -> Unit {
    override fun invoke(it: Rent) {
        weakReference.get()?.mAllRents?.add(it)
        weakReference.get()?.addedRent(it)
    }
}
