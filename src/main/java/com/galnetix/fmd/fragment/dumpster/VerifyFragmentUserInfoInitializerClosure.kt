/*
 * Reads AppManager's current user afresh on each call, and the result may be null.
 */
package com.galnetix.fmd.fragment.dumpster

import com.galnetix.fmd.models.CustomUser
import com.galnetix.fmd.utils.AppManager

internal object VerifyFragmentUserInfoInitializerClosure : () -> CustomUser? {
    override fun invoke(): CustomUser? {
        return AppManager.getInstance().currentUser
    }
}
