/*
 * Listener for a deleted dumpster that drops every list entry with the same key (none if nothing
 * matches) and then lets the fragment update its view.
 */
package com.galnetix.fmd.fragment.dumpee

import com.galnetix.fmd.models.Dumpster

import java.lang.ref.WeakReference

internal class FilteredDumpstersListFragmentObserveMyDumpstersDumpsterRemovedClosure(private val fragmentRef: WeakReference<FilteredDumpstersListFragment>) : ((Dumpster) -> Unit) {
    override fun invoke(dumpster: Dumpster) {
        fragmentRef.get()?.mAllDumpsters?.removeAll { d -> d.key == dumpster.key }
        fragmentRef.get()?.removedDumpster(dumpster)
    }
}
