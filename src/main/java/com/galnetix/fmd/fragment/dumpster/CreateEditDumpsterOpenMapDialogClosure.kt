/*
 * Sets up the map in the location-picking dialog. Once the map is ready, it asks the fragment to
 * show the user's location. Each tap then clears the map, so only one marker is shown at the
 * tapped point, and stores that point in the AtomicReference passed in by the caller.
 */
package com.galnetix.fmd.fragment.dumpster

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import java.util.concurrent.atomic.AtomicReference

internal class CreateEditDumpsterOpenMapDialogClosure(private val fragment: CreateEditDumpster,
                           private val selectPoint: AtomicReference<LatLng?>) : OnMapReadyCallback  {

    override fun onMapReady(map: GoogleMap) {
        fragment.showMyLocation()
        map.setOnMapClickListener {
            map.clear()
            map.addMarker(MarkerOptions().position(it)) // show a marker on map
            selectPoint.set(it) // save location
        }
    }
}
