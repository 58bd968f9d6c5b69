/*
 * Posts each upload progress value to the UI thread inside a
 * CreateEditDumpsterUploadImagesHudProgressClosure. The fragment's mContext must be a
 * BaseActivity, or the cast throws.
 */
package com.galnetix.fmd.fragment.dumpster

import com.galnetix.fmd.activity.BaseActivity
import com.galnetix.fmd.utils.Global
import com.kaopiz.kprogresshud.KProgressHUD

internal class UploadImagesAction(val fragment: CreateEditDumpster, val hud: KProgressHUD, val index: Int) : (Double) -> Unit {
    override fun invoke(it: Double) {
        Global.runOnUiThread(fragment.mContext as BaseActivity, CreateEditDumpsterUploadImagesHudProgressClosure(this, it))
    }
}
