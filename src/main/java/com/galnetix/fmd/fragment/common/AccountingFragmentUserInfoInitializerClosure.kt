/*
 * Returns whatever current user AppManager holds at the moment of each call, or null when it holds
 * none.
 */
package com.galnetix.fmd.fragment.common

import com.galnetix.fmd.models.CustomUser
import com.galnetix.fmd.utils.AppManager

internal object AccountingFragmentUserInfoInitializerClosure : () -> CustomUser? {
    override fun invoke(): CustomUser? {
        return AppManager.getInstance().currentUser
    }
}
