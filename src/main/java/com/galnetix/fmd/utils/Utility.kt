package com.galnetix.fmd.utils

import android.content.Context
import android.location.Location
import android.nfc.NfcManager
import com.google.android.gms.maps.model.LatLng
import com.galnetix.fmd.R

fun isNFCAvailable(context: Context): Boolean {
    val nfcManager = context.getSystemService(Context.NFC_SERVICE) as NfcManager
    val adapter = nfcManager.defaultAdapter
    // False when the device has no NFC adapter or NFC is turned off.
    return adapter?.isEnabled ?: false
}

fun calculateDistance(locationA: LatLng?, locationB: com.galnetix.fmd.models.LatLng?): Float {
    // A missing location gives 0 instead of an error.
    if (locationA == null || locationB == null) return 0.0f

    val myLocation = Location("My Location")
    myLocation.latitude = locationA.latitude
    myLocation.longitude = locationA.longitude

    val targetLocation = Location("Target")
    targetLocation.latitude = locationB.lat
    targetLocation.longitude = locationB.lng

    // Metres to miles: 1609 m is 1.609 km, times 0.621371, about 1.0 mile.
    return (myLocation.distanceTo(targetLocation) / 1000) * 0.621371F
}

fun cardTypeString(cardNetwork: Int): String? {
    return when (cardNetwork) {
        6 -> "INTERAC"
        3 -> "JCB"
        1 -> "AMEX"
        5 -> "Visa"
        4 -> "Master"
        2 -> "DISCOVER"
        // Any code not listed here returns null.
        1000 -> "Other"
        else -> null
    }
}

fun stripeId(): Int {
    return R.string.stripe_id_release
}
