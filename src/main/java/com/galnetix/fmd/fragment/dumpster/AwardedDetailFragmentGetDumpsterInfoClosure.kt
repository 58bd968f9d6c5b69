/*
 * Receives the result of a dumpster lookup and its message, closes the progress HUD, and then
 * updates the fragment. The fragment is held through an AtomicReference to a WeakReference, so
 * every step reads it again. On a dumpster it stores and shows it. On null it shows a toast and
 * leaves the screen.
 */
package com.galnetix.fmd.fragment.dumpster

import android.widget.Toast
import com.galnetix.fmd.activity.BaseActivity
import com.galnetix.fmd.models.Dumpster
import com.kaopiz.kprogresshud.KProgressHUD
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicReference

internal class AwardedDetailFragmentGetDumpsterInfoClosure (private val hud: KProgressHUD,
                                     private val weakReference: AtomicReference<WeakReference<AwardedDetailFragment>?>) :
    Function2<Dumpster?, String?, Unit> {

    override fun invoke(fromDumpster: Dumpster?, message: String?) {
        // The HUD is dismissed before the view check, so it closes even when the fragment is
        // already gone.
        hud.dismiss()
        // Stops if the reference was never set, the fragment was collected, or its view was
        // destroyed.
        if (weakReference.get()?.get()?.view == null) return
        if (fromDumpster != null) {
            weakReference.get()!!.get()?.dumpster = fromDumpster
            weakReference.get()!!.get()?.showDumpsterInfo()
        } else {
            Toast.makeText(weakReference.get()!!.get()?.mContext, "Can't get dumpster information", Toast.LENGTH_LONG)
                .show()
            (weakReference.get()!!.get()?.mContext as BaseActivity).onBackPressed()
        }
    }
}
