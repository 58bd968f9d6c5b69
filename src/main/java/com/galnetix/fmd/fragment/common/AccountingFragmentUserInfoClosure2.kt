package com.galnetix.fmd.fragment.common

import com.galnetix.fmd.models.CustomUser
import com.galnetix.fmd.utils.AppManager

internal object AccountingFragmentUserInfoClosure2 : () -> CustomUser? {
    override fun invoke(): CustomUser? {
        return AppManager.getInstance().currentUser
    }
}
