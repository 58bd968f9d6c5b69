/*
 * Handles the answer to a forward geocoding request for the address typed into CreateEditDumpster.
 * On a result, the first match is wrapped in an AddressModel together with the typed parts and
 * checked with the fragment's compareAddress. If it passes, the typed parts and the match's
 * location are copied into the fragment, and the save continues through submit or update, which
 * receive the still-open HUD. Any other outcome goes through onFailure, which dismisses the HUD,
 * flags the address field and shows a toast.
 */
package com.galnetix.fmd.fragment.dumpster

import android.widget.EditText
import com.google.maps.PendingResult
import com.google.maps.model.GeocodingResult
import com.galnetix.fmd.R
import com.galnetix.fmd.activity.BaseActivity
import com.galnetix.fmd.utils.Global
import com.kaopiz.kprogresshud.KProgressHUD

class CreateEditDumpsterCheckAddressInformationClosure(private val fragment: CreateEditDumpster,
                           private val address: String,
                           private val city: String,
                           private val state: String,
                           private val zipCode: String,
                           private val hud: KProgressHUD) :
    PendingResult.Callback<Array<GeocodingResult>> {

    override fun onFailure(e: Throwable?) {
        hud.dismiss()
        // The field error is posted with runOnUiThread because view changes must run on the main
        // thread; if the fragment has no activity, nothing is posted.
        Thread {
            fragment.activity?.runOnUiThread {
                fragment.view!!.findViewById<EditText>(R.id.edtAddress).error = fragment.mContext!!.getText(R.string.invalid_address)
            }
        }.start()
        Global.showToast(fragment.mContext as BaseActivity, fragment.getText(R.string.cant_get_your_geocode).toString(), true)
    }

    override fun onResult(result: Array<GeocodingResult>) {

        val model = result.firstOrNull()?.let { AddressModel(address, city, state, zipCode, it) }

        if (model != null && fragment.compareAddress(model)) {
            fragment.reversedAddress = address
            fragment.reveredCity = city
            fragment.reveredState = state
            fragment.reveredZipCode = zipCode
            fragment.selectedLocation = model.geocodingResult.geometry.location
            if (fragment.isCreateMode) {
                fragment.submit(hud)
            } else {
                fragment.update(hud)
            }
        } else {
            // An empty result and a failed compare both land here; the rejected match's formatted
            // address, or null, becomes the message, which onFailure does not read.
            onFailure(Throwable(model?.geocodingResult?.formattedAddress))
        }
    }
}
