/*
 * Callback for a user lookup that stores a non-null user as the fragment's rent dumpsterUser and
 * shows it, and ignores a null user. Because the fragment is held weakly, a late result does
 * nothing.
 */
package com.galnetix.fmd.fragment.dumpee

import com.galnetix.fmd.models.CustomUser

import java.lang.ref.WeakReference

internal class CompleteRentFragmentShowRentInformationDumpsterUserClosure(
    private val weakReference: WeakReference<CompleteRentFragment>
) : (CustomUser?) -> Unit {
    override fun invoke(user: CustomUser?) {
        if (null != user) {
            weakReference.get()?.rent?.dumpsterUser = user
            weakReference.get()?.showUserInformation(user)
        }
    }
}
