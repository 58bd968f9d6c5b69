/*
 * Sends one image's upload progress to the HUD on the UI thread, offset by index times 100; for
 * example, index 2 at progress 40.7 sets 240.
 */
package com.galnetix.fmd.fragment.dumpster

import com.galnetix.fmd.activity.BaseActivity
import com.galnetix.fmd.utils.Global
import com.kaopiz.kprogresshud.KProgressHUD

internal class WorkingDetailFragmentUploadImagesClosure(private val fragment: WorkingDetailFragment, private val hud: KProgressHUD, private val index: Int) : (Double) -> Unit {
    override fun invoke(progress: Double) {
        Global.runOnUiThread(fragment.mContext as BaseActivity) {
            hud.setProgress(index * 100 + progress.toInt())
        }
    }
}
