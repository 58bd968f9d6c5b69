/*
 * Handles a dumpster-removed event for a weakly held fragment. It drops the cached dumpster with
 * the same key from myAllDumpsters, then calls removedDumpster. Each step is skipped once the
 * fragment is gone.
 */
package com.galnetix.fmd.fragment.dumpster

import com.galnetix.fmd.models.Dumpster
import java.lang.ref.WeakReference

internal class MyDumpsterListFragmentObserveMyRentsAndDumpstersDumpsterRemovedClosure(private val weakReference: WeakReference<MyDumpsterListFragment>) : (Dumpster) -> Unit {
    override fun invoke(it: Dumpster) {
        val existingDumpster = weakReference.get()?.myAllDumpsters?.firstOrNull { elem -> elem.key == it.key }
        if (existingDumpster != null) {
            weakReference.get()?.myAllDumpsters?.remove(existingDumpster)
        }
        weakReference.get()?.removedDumpster(it)
    }
}
