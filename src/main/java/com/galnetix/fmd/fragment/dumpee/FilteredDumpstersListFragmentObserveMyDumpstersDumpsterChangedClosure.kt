/*
 * Listener for a changed dumpster, matched to the fragment's list by key. A dumpster whose
 * available size is exactly zero is taken out of the list and reported as removed. Any other
 * dumpster has its data copied onto the stored entry and is reported as updated.
 */
package com.galnetix.fmd.fragment.dumpee

import com.galnetix.fmd.models.Dumpster

import java.lang.ref.WeakReference

internal class FilteredDumpstersListFragmentObserveMyDumpstersDumpsterChangedClosure(private val fragmentRef: WeakReference<FilteredDumpstersListFragment>) : ((Dumpster) -> Unit) {
    override fun invoke(dumpster: Dumpster) {
        // A dumpster with no space left is dropped from the list
        if(dumpster.availableSize == 0f) {
            // first throws when no entry has the key, and the empty catch then skips
            // removedDumpster as well.
            try {
                fragmentRef.get()?.mAllDumpsters?.let {
                    it.remove(fragmentRef.get()?.mAllDumpsters?.first { d -> d.key == dumpster.key })
                }
                fragmentRef.get()?.removedDumpster(dumpster)
            }catch (e: Exception){}
        } else {
            // When no key matches, updateWith is skipped but updatedDumpster still runs.
            fragmentRef.get()?.mAllDumpsters?.firstOrNull { it.key == dumpster.key }?.updateWith(dumpster)
            fragmentRef.get()?.updatedDumpster(dumpster)
        }
    }
}
