/*
 * Completion callback for one image in a rent's chain of uploads. A successful upload that
 * returned a URL is recorded under the rent at its index, and any other result is only logged. In
 * both cases the next index is uploaded, so one failure does not stop the remaining images.
 */
package com.galnetix.fmd.fragment.dumpee

import android.util.Log
import com.galnetix.fmd.utils.FDatabaseManager
import com.kaopiz.kprogresshud.KProgressHUD
import java.lang.ref.WeakReference

internal class DumpsterRentFragmentUploadImagesCompleteClosure(private val rentId: String,
                          private val imageFileName: String,
                          private val index: Int,
                          private val weakReference: WeakReference<DumpsterRentFragment>,
                          private val userId: String,
                          private val hud: KProgressHUD) : (Boolean, String?, String?) -> Unit {
    override fun invoke(success: Boolean, imageURL: String?, errorMessage: String?) {
        if (success == true && imageURL != null) {
            FDatabaseManager.getInstance().addRentImage(rentId, imageFileName, imageURL, index)
        } else {
            Log.d("Upload", errorMessage)
        }

        // The fragment is held weakly, so the chain ends here once the fragment is gone.
        weakReference.get()?.uploadImages(rentId, userId, index + 1, hud)

    }
}
