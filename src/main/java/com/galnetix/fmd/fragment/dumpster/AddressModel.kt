/*
 * Bundles address, city, state and code strings with a Maps geocoding result.
 */
package com.galnetix.fmd.fragment.dumpster

import com.google.maps.model.GeocodingResult

data class AddressModel(
    val address: String,
    val city: String,
    val state: String,
    val code: String,
    val geocodingResult: GeocodingResult
)
