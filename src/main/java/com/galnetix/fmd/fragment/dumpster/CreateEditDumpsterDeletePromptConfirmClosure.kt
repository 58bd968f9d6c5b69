/*
 * Runs once deletion is confirmed. It shows a progress HUD, asks FDatabaseManager to delete the
 * dumpster, and dismisses the HUD when the answer arrives.
 */
package com.galnetix.fmd.fragment.dumpster

import com.galnetix.fmd.activity.BaseActivity
import com.galnetix.fmd.models.Dumpster
import com.galnetix.fmd.utils.FDatabaseManager
import com.galnetix.fmd.utils.Global

internal class CreateEditDumpsterDeletePromptConfirmClosure(val fragment: CreateEditDumpster,
                         private val dumpster: Dumpster) : () -> Unit {

    override fun invoke() { //handles delete
        val hud = Global.showProgressHUD(fragment.mContext)
        FDatabaseManager.getInstance().deleteDumpster(dumpster) { success, error ->
            hud.dismiss()
            // On success the activity goes back and leaves the edit screen. On failure the error
            // is shown as a toast and the screen stays.
            if (success) {
                (fragment.mContext as BaseActivity).onBackPressed()
            } else {
                Global.showToast(fragment.mContext as BaseActivity, error)
            }
        }
    }
}
