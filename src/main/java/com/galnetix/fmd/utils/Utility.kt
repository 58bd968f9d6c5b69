/*
 * Free-standing helpers for NFC state, distance in miles between two coordinate types, card
 * network labels and the Stripe key resource.
 */
package com.galnetix.fmd.utils

import android.content.Context
import android.location.Location
import android.nfc.NfcManager
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.wallet.WalletConstants
import com.galnetix.fmd.R

fun isNFCAvailable(context: Context): Boolean {
    val nfcManager = context.getSystemService(Context.NFC_SERVICE) as NfcManager
    val adapter = nfcManager.defaultAdapter
    // False when the device has no NFC adapter or the adapter is switched off.
    return adapter?.isEnabled ?: false
}

fun calculateDistance(locationA: LatLng?, locationB: com.galnetix.fmd.models.LatLng?): Float {
    if (locationA == null || locationB == null) return 0.0f

    val myLocation = Location("My Location")
    myLocation.latitude = locationA.latitude
    myLocation.longitude = locationA.longitude

    val targetLocation = Location("Target")
    targetLocation.latitude = locationB.lat
    targetLocation.longitude = locationB.lng

    // distanceTo gives meters; dividing by 1000 gives kilometers, and multiplying by 0.621371
    // gives miles. For example, 1609 m gives about 1.0.
    return (myLocation.distanceTo(targetLocation) / 1000) * 0.621371F
}

/**
 * Label for a Google Pay card network constant, or null for any other value.
 */
fun cardTypeString(cardNetwork: Int): String? {
    return when (cardNetwork) {
        WalletConstants.CARD_NETWORK_INTERAC -> "INTERAC"
        WalletConstants.CARD_NETWORK_JCB -> "JCB"
        WalletConstants.CARD_NETWORK_AMEX -> "AMEX"
        WalletConstants.CARD_NETWORK_VISA -> "Visa"
        WalletConstants.CARD_NETWORK_MASTERCARD -> "Master"
        WalletConstants.CARD_NETWORK_DISCOVER -> "DISCOVER"
        WalletConstants.CARD_NETWORK_OTHER -> "Other"
        else -> null
    }
}

fun stripeId(): Int {
    // Always the release resource id, which Global.getStripeKey returns.
    return R.string.stripe_id_release
}
