/*
 * Callback for a user lookup that stores a non-null user as the fragment's rent dumpee and shows
 * it, and ignores a null user. A fragment that is already gone is skipped.
 */
package com.galnetix.fmd.fragment.dumpee

import com.galnetix.fmd.models.CustomUser

import java.lang.ref.WeakReference

internal class CompleteRentFragmentShowRentInformationDumpeeClosure(
    private val weakReference: WeakReference<CompleteRentFragment>
) : (CustomUser?) -> Unit {
    override fun invoke(user: CustomUser?) {
        if (null != user) {
            weakReference.get()?.rent?.dumpee = user
            weakReference.get()?.showUserInformation(user)
        }
    }
}
