/*
 * Keeps the fragment's dumpster list in step with a changed dumpster, matched by key. With no
 * available size left, the stored entry is removed and the fragment is told of a removal.
 * Otherwise the stored entry takes the new data and the fragment is told of an update.
 */
package com.galnetix.fmd.fragment.dumpster

import com.galnetix.fmd.models.Dumpster
import java.lang.ref.WeakReference

internal class MyDumpsterListFragmentObserveMyRentsAndDumpstersDumpsterChangedClosure(private val weakReference: WeakReference<MyDumpsterListFragment>) : (Dumpster) -> Unit {
    override fun invoke(it: Dumpster) {
        if (it.availableSize == 0f) {
            try {
                // first throws when no key matches, and the empty catch then skips
                // removedDumpster.
                val existingDumpster = weakReference.get()?.myAllDumpsters?.first { elem -> elem.key == it.key }
                if (existingDumpster != null) {
                    weakReference.get()?.myAllDumpsters?.remove(existingDumpster)
                }
                weakReference.get()?.removedDumpster(it)
            } catch (e: Exception) {

            }
        } else {
            // When nothing matches, the list is left as it is, but updatedDumpster still runs.
            val existingDumpster = weakReference.get()?.myAllDumpsters?.firstOrNull { elem -> elem.key == it.key }
            if (existingDumpster != null) {
                existingDumpster.updateWith(it)
            }
            weakReference.get()?.updatedDumpster(it)
        }
    }
}
