/*
 * Callback taking a success flag that dismisses the progress HUD, then shows a thank-you dialog
 * whose OK button goes back, or a long error toast on failure.
 */
package com.galnetix.fmd.fragment.dumpster

import android.widget.Toast
import com.galnetix.fmd.R
import com.galnetix.fmd.activity.BaseActivity
import com.galnetix.fmd.utils.Global
import com.kaopiz.kprogresshud.KProgressHUD
import java.lang.ref.WeakReference

internal class RateDumpeeFragmentCheckFeedbackClosure(private val hud: KProgressHUD, private val weakReference: WeakReference<RateDumpeeFragment>) : (Boolean, String?) -> Unit {
    override fun invoke(success: Boolean, error: String?) {
        hud.dismiss()
        // The fragment is held weakly so it can be collected; with no live fragment view, nothing
        // is shown, though the HUD is already dismissed.
        if (weakReference.get()?.view == null) return
        if (success) {
            Global.showSimpleDialog(weakReference.get()?.mContext!!, R.string.thank_you, R.string.thanks_for_your_dumpee_review, R.string.ok) {
                ((weakReference.get()?.mContext) as BaseActivity).onBackPressed()
            }
        } else {
            Toast.makeText(weakReference.get()?.mContext, R.string.happened_some_error, Toast.LENGTH_LONG).show()
        }
    }
}
