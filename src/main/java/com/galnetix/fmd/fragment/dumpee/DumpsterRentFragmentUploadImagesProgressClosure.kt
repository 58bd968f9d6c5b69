/*
 * Shows one image's upload progress on the shared HUD, on the UI thread.
 */
package com.galnetix.fmd.fragment.dumpee

import com.galnetix.fmd.activity.BaseActivity
import com.galnetix.fmd.utils.Global
import com.kaopiz.kprogresshud.KProgressHUD

internal class DumpsterRentFragmentUploadImagesProgressClosure(private val fragment: DumpsterRentFragment, val hud: KProgressHUD, val index: Int) : (Double) -> Unit {
    /**
     * Progress is truncated to an int, so index 2 at 40.7 sets the HUD to 240.
     */
    override fun invoke(progress: Double) {
        Global.runOnUiThread(fragment.mContext as BaseActivity, {
            // each image takes a 100-point slice of the overall progress
            hud.setProgress(index.times(100).plus(progress.toInt()))
        })
    }
}
