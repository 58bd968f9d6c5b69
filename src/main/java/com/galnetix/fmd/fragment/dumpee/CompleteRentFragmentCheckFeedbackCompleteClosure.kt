/*
 * Handles the result of a feedback submission for a CompleteRentFragment. The progress HUD is
 * dismissed first in both cases. Success shows a thank-you dialog and disables the feedback view,
 * and failure shows a long error toast.
 */
package com.galnetix.fmd.fragment.dumpee

import android.widget.Toast
import com.galnetix.fmd.R
import com.galnetix.fmd.activity.BaseActivity
import com.galnetix.fmd.utils.AppManager
import com.galnetix.fmd.utils.Global
import com.galnetix.fmd.utils.UserType
import com.kaopiz.kprogresshud.KProgressHUD

internal class CompleteRentFragmentCheckFeedbackCompleteClosure(
    private val fragment: CompleteRentFragment,
    private val hud: KProgressHUD
) : (Boolean, String?) -> Unit {
    override fun invoke(isSuccess: Boolean, result: String?) {

        hud.dismiss()
        if (isSuccess) {
            // DUMPSTER users get the dumpee-review thanks and every other type gets the
            // dumpster-review thanks; tapping OK calls onBackPressed on the activity.
            Global.showSimpleDialog(
                fragment.mContext!!,
                R.string.thank_you,
                if (AppManager.getInstance().userType == UserType.DUMPSTER) R.string.thanks_for_your_dumpee_review else R.string.thanks_for_your_dumpster_review,
                R.string.ok
            ) {
                (fragment.mContext as BaseActivity).onBackPressed()
            }
            // Runs as soon as the dialog is shown, not when OK is tapped.
            fragment.disableFeedbackView()
        } else {
            Toast.makeText(
                fragment.mContext,
                R.string.happened_some_error,
                Toast.LENGTH_LONG
            ).show()
        }

    }
}
