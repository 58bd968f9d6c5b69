/*
 * Completion callback that only dismisses the given HUD, ignoring both the success flag and the
 * error.
 */
package com.galnetix.fmd.fragment.dumpster

import com.kaopiz.kprogresshud.KProgressHUD

internal class CreateEditDumpsterInitComponentsHudDismissClosure(private val hud: KProgressHUD) : (Boolean, String?) -> Unit {

    override fun invoke(success: Boolean, error: String?) {
        hud.dismiss()
    }
}
