/*
 * Turns a reverse geocoding answer into address fields for CreateEditDumpster. Only the first
 * result is read. It must have a country component with the short name US, then a street number,
 * route, locality, first-level administrative area and postal code, each found by scanning that
 * result's whole component list again. Values are stored on the fragment as each one is found, the
 * location is stored last, and the four edit fields are then filled on the UI thread. A missing
 * component ends in onFailure with a toast, and a non-US country gives a different toast.
 */
package com.galnetix.fmd.fragment.dumpster

import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.Toast
import com.google.maps.PendingResult
import com.google.maps.model.AddressComponentType
import com.google.maps.model.GeocodingResult
import com.galnetix.fmd.R
import com.galnetix.fmd.activity.BaseActivity
import com.galnetix.fmd.utils.Global
import com.kaopiz.kprogresshud.KProgressHUD

class CreateEditDumpsterReverseGeocodeClosure(private val fragment: CreateEditDumpster,
                             private val hud: KProgressHUD) : PendingResult.Callback<Array<GeocodingResult>> {

    override fun onFailure(e: Throwable?) {
        hud.dismiss()
        Global.runOnUiThread(fragment.mContext as BaseActivity) {
            Toast.makeText(fragment.mContext, R.string.cant_reverse_geocode, Toast.LENGTH_LONG).show()
        }
    }

    override fun onResult(result: Array<GeocodingResult>) {
        // Dismissed before any parsing, so every path below leaves the HUD closed; the onFailure
        // calls dismiss it a second time.
        hud.dismiss()
        // An empty array does nothing beyond the dismiss: no toast is shown and no field changes.
        if (result.isNotEmpty()) {
            val geocodingResult = result.first()

            for (component in geocodingResult.addressComponents) {
                // Only the first component typed COUNTRY is examined; the return at the end of
                // this branch stops the outer loop whatever its short name holds.
                if (component.types.contains(AddressComponentType.COUNTRY)) {
                    val shortName = component.shortName
                    // A null short name skips both the US path and the toast, so the method
                    // returns silently.
                    if (shortName != null) {
                        if (shortName.isNotEmpty() && shortName == "US") {
                            // Builds the street line, e.g. street number "12" and route "Main St"
                            // give "12 Main St".
                            val stringBuilder = StringBuilder()
                            for (component_c in geocodingResult.addressComponents) {
                                // Each nested loop acts on the first matching component only,
                                // because its branch always returns; later components of the same
                                // type are never reached.
                                if (component_c.types.contains(AddressComponentType.STREET_NUMBER)) {
                                    //street number is found
                                    if (component_c.shortName != null) {
                                        // If the street number has no short name, only the route
                                        // is appended, with no leading space.
                                        stringBuilder.append(component_c.shortName).append(" ")
                                    }
                                    for (component_r in geocodingResult.addressComponents) {
                                        if (component_r.types.contains(AddressComponentType.ROUTE)) {
                                            //route is found
                                            if (component_r.shortName != null) {
                                                stringBuilder.append(component_r.shortName)
                                            }
                                            // Fragment fields are written level by level, so a
                                            // failure further down leaves reversedAddress and any
                                            // later values already overwritten, while
                                            // selectedLocation keeps its previous value.
                                            fragment.reversedAddress = stringBuilder.toString()
                                            for (component_y in geocodingResult.addressComponents) {
                                                if (component_y.types
                                                        .contains(AddressComponentType.LOCALITY)
                                                ) {
                                                    //we have city
                                                    fragment.reveredCity = component_y.longName
                                                    for (component_s in geocodingResult.addressComponents) {
                                                        if (component_s.types
                                                                .contains(AddressComponentType.ADMINISTRATIVE_AREA_LEVEL_1)
                                                        ) {
                                                            //we have state
                                                            fragment.reveredState = component_s.longName
                                                            // The postal code is the last requirement; reaching
                                                            // a match here is the only path that sets
                                                            // selectedLocation and fills the views.
                                                            for (component_z in geocodingResult.addressComponents) {
                                                                if (component_z.types.contains(AddressComponentType.POSTAL_CODE)) {
                                                                    //we have zip code
                                                                    fragment.reveredZipCode = component_z.longName
                                                                    //we have everything we need
                                                                    fragment.selectedLocation = geocodingResult.geometry.location

                                                                    // The block reads the fragment's fields when it runs
                                                                    // on the UI thread, not when it is queued.
                                                                    Global.runOnUiThread(fragment.mContext as BaseActivity) {
                                                                        fragment.view!!.findViewById<EditText>(R.id.edtAddress)
                                                                            .setText(fragment.reversedAddress)
                                                                        fragment.view!!.findViewById<AutoCompleteTextView>(R.id.edtCity)
                                                                            .setText(fragment.reveredCity)
                                                                        fragment.view!!.findViewById<AutoCompleteTextView>(R.id.edtState)
                                                                            .setText(fragment.reveredState)
                                                                        fragment.view!!.findViewById<EditText>(R.id.edtZip)
                                                                            .setText(fragment.reveredZipCode)
                                                                    }
                                                                    // Success ends here; no further components are
                                                                    // examined.
                                                                    return
                                                                }
                                                            }
                                                            // Each missing level raises the same
                                                            // NoSuchElementException message, and onFailure
                                                            // ignores it, so every missing part shows the same
                                                            // cant_reverse_geocode toast.
                                                            return onFailure(NoSuchElementException("Array contains no element matching the predicate."))
                                                        }
                                                    }
                                                    return onFailure(NoSuchElementException("Array contains no element matching the predicate."))
                                                }
                                            }
                                            return onFailure(NoSuchElementException("Array contains no element matching the predicate."))
                                        }
                                    }
                                    return onFailure(NoSuchElementException("Array contains no element matching the predicate."))
                                }
                            }
                            return onFailure(NoSuchElementException("Array contains no element matching the predicate."))
                        } else {
                            // An empty or non-US short name stores nothing on the fragment and
                            // only shows the you_can_only_set_us toast.
                            Global.runOnUiThread(fragment.mContext as BaseActivity) {
                                Toast.makeText(fragment.mContext, R.string.you_can_only_set_us, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                    return
                }
            }
            // Reached when the first result has no COUNTRY component at all.
            return onFailure(NoSuchElementException("Array contains no element matching the predicate."))
        }
    }
}
