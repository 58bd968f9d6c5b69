/*
 * Listener for a newly added dumpster that appends it to the fragment's full list and then lets
 * the fragment update its view. It does nothing once the fragment is gone.
 */
package com.galnetix.fmd.fragment.dumpee

import com.galnetix.fmd.models.Dumpster

import java.lang.ref.WeakReference

internal class FilteredDumpstersListFragmentObserveMyDumpstersDumpsterAddedClosure(private val fragmentRef: WeakReference<FilteredDumpstersListFragment>) : ((Dumpster) -> Unit){
    override fun invoke(dumpster: Dumpster) {
        fragmentRef.get()?.mAllDumpsters?.add(dumpster)
        fragmentRef.get()?.addedDumpster(dumpster)
    }
}
