/*
 * Serializable latitude/longitude pair that converts to and from both the Android Maps SDK LatLng
 * and the Google Maps Services client LatLng, and can also be given as a lat/lng map.
 */
package com.galnetix.fmd.models

import java.io.Serializable

data class LatLng(var lat: Double, var lng: Double) : Serializable {
    constructor(coordinate: LatLng) : this(coordinate.lat, coordinate.lng)
    /**
     * With no arguments it gives the point (0.0, 0.0).
     */
    constructor() : this(0.0, 0.0)
    constructor (coordinate: com.google.android.gms.maps.model.LatLng) : this(
        coordinate.latitude,
        coordinate.longitude
    )

    constructor (coordinate: com.google.maps.model.LatLng) : this(
        coordinate.lat,
        coordinate.lng
    )

    fun toGoogleMapsLatLng(): com.google.maps.model.LatLng {
        return com.google.maps.model.LatLng(lat, lng)
    }

    fun toAndroidGmsMapsLatLng(): com.google.android.gms.maps.model.LatLng {
        return com.google.android.gms.maps.model.LatLng(lat, lng)
    }

    fun toMap(): Map<String, Double> {
        return mapOf("lat" to lat, "lng" to lng)
    }
}
