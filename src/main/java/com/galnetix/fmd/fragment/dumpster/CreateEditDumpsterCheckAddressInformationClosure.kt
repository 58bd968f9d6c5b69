package com.galnetix.fmd.fragment.dumpster

import android.widget.EditText
import com.google.maps.PendingResult
import com.google.maps.model.GeocodingResult
import com.galnetix.fmd.R
import com.galnetix.fmd.activity.BaseActivity
import com.galnetix.fmd.utils.Global
import com.kaopiz.kprogresshud.KProgressHUD

class CreateEditDumpsterCheckAddressInformationClosure(private val dumpster: CreateEditDumpster,
                           private val address: String,
                           private val city: String,
                           private val state: String,
                           private val zipCode: String,
                           private val hud: KProgressHUD) :
    PendingResult.Callback<Array<GeocodingResult>> {

    override fun onFailure(e: Throwable?) {
        hud.dismiss()
        Thread {
            dumpster.activity?.runOnUiThread {
                dumpster.view!!.findViewById<EditText>(R.id.edtAddress).error = dumpster.mContext!!.getText(R.string.invalid_address)
            }
        }.start()
        Global.showToast(dumpster.mContext as BaseActivity, dumpster.getText(R.string.cant_get_your_geocode).toString(), true)
    }

    override fun onResult(result: Array<GeocodingResult>) {

        val model = result.firstOrNull()?.let { AddressModel(address, city, state, zipCode, it) }

        if (model != null && dumpster.compareAddress(model)) {
            dumpster.reveredAddress = address
            dumpster.reveredCity = city
            dumpster.reveredState = state
            dumpster.reveredZipCode = zipCode
            dumpster.selectedLocation = model.geocodingResult.geometry.location
            if (dumpster.isCreateMode) {
                dumpster.submit(hud)
            } else {
                dumpster.update(hud)
            }
        } else {
            onFailure(Throwable(model?.geocodingResult?.formattedAddress))
        }
    }
}
