/*
 * Completion callback for cancelling a rent. It always dismisses the progress HUD first, and on
 * success disables both the cancel and complete buttons and dims them to half opacity. The message
 * is ignored.
 */
package com.galnetix.fmd.fragment.dumpster

import android.widget.Button
import com.galnetix.fmd.R
import com.kaopiz.kprogresshud.KProgressHUD
import java.lang.ref.WeakReference

internal class WorkingDetailFragmentCancelRentCompleteClosure(
    private val hud: KProgressHUD,
    private val weakReference: WeakReference<WorkingDetailFragment>
) : (Boolean, String?) -> Unit {
    override fun invoke(success: Boolean, message: String?) {
        hud.dismiss()
        if (success) {
            // requireView throws if the fragment is still alive but its view has been destroyed.
            weakReference.get()?.requireView()?.findViewById<Button>(R.id.buttonCancel)?.isEnabled = false
            weakReference.get()?.requireView()?.findViewById<Button>(R.id.buttonCancel)?.alpha = 0.5f
            weakReference.get()?.requireView()?.findViewById<Button>(R.id.buttonComplete)?.isEnabled = false
            weakReference.get()?.requireView()?.findViewById<Button>(R.id.buttonComplete)?.alpha = 0.5f
        }
    }
}
