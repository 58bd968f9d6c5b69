/*
 * Callback for the result of a rent report. On success it greys out and disables the cancel and
 * complete buttons, starts the image upload at index 0 with the same HUD, and swaps the complete
 * panel for the waiting-review text.
 */
package com.galnetix.fmd.fragment.dumpster

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.galnetix.fmd.R
import com.kaopiz.kprogresshud.KProgressHUD
import java.lang.ref.WeakReference

internal class WorkingDetailFragmentReportRentClosure(private val weakReference: WeakReference<WorkingDetailFragment>, private val hud: KProgressHUD) : (Boolean, String?) -> Unit {
    override fun invoke(success: Boolean, message: String?) {
        if (success) {
            weakReference.get()?.view?.findViewById<Button>(R.id.buttonCancel)?.isEnabled = false
            weakReference.get()?.view?.findViewById<Button>(R.id.buttonCancel)?.alpha = 0.5f
            weakReference.get()?.view?.findViewById<Button>(R.id.buttonComplete)?.isEnabled = false
            weakReference.get()?.view?.findViewById<Button>(R.id.buttonComplete)?.alpha = 0.5f
            // A dumpster with no userId is uploaded under "unknown".
            weakReference.get()?.uploadImages(weakReference.get()?.dumpster!!.key,
                    weakReference.get()?.dumpster!!.userId
                    ?: "unknown", 0, hud)
            weakReference.get()?.view?.findViewById<TextView>(R.id.txtWaitingReview)?.visibility = View.VISIBLE
            weakReference.get()?.view?.findViewById<LinearLayout>(R.id.viewComplete)?.visibility = View.GONE
        } else {
            // On failure only the HUD is dismissed, and the message is ignored.
            hud.dismiss()
        }
    }
}
