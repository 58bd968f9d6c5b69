/*
 * Listener for a new dumpster that appends it to the fragment's list and then lets the fragment
 * show it. It is ignored once the fragment is gone.
 */
package com.galnetix.fmd.fragment.dumpster

import com.galnetix.fmd.models.Dumpster
import java.lang.ref.WeakReference

internal class MyDumpsterListFragmentObserveMyRentsAndDumpstersDumpsterAddedClosure(private val weakReference: WeakReference<MyDumpsterListFragment>) : (Dumpster) -> Unit {
    override fun invoke(it: Dumpster) {
        weakReference.get()?.myAllDumpsters?.add(it)
        weakReference.get()?.addedDumpster(it)
    }
}
