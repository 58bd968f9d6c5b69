package com.galnetix.fmd.fragment.dumpster

import com.kaopiz.kprogresshud.KProgressHUD

internal class CreateEditDumpsterInitComponentsClosure1x1(private val hud: KProgressHUD) : (Boolean, String?) -> Unit {

    override fun invoke(success: Boolean, error: String?) {
        hud.dismiss()
    }
}
