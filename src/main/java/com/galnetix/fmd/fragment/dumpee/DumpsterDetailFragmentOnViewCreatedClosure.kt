/*
 * Callback that dismisses the given progress HUD when invoked.
 */
package com.galnetix.fmd.fragment.dumpee

import com.kaopiz.kprogresshud.KProgressHUD

internal class DumpsterDetailFragmentOnViewCreatedClosure(private val hud: KProgressHUD) : () -> Unit {
    override fun invoke() {
        hud.dismiss()
    }
}
