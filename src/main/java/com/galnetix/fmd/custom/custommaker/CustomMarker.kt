package com.galnetix.fmd.custom.custommaker

import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

/**
 * A map marker drawn from the subclass's own icon. MarkerManager adds it to the map, keeps the
 * resulting Marker in marker, and reports selection through onStateChange.
 */
abstract class CustomMarker {

    /**
     * Null until MarkerManager.addMarker puts the marker on the map.
     */
    var marker: Marker? = null

    var markerManager: MarkerManager<CustomMarker>? = null

    abstract val position: LatLng

    abstract fun getBitmapDescriptor(): BitmapDescriptor?

    /**
     * Fills the options the map marker is created from; subclasses add title or snippet.
     */
    open fun prepareMarker(markerOptions: MarkerOptions) {
        markerOptions.position(position)
        markerOptions.icon(getBitmapDescriptor())
    }

    /**
     * Called once the marker is on the map.
     */
    open fun onAdd() {}

    /**
     * Called when the marker is selected or deselected; true means it handled the change.
     */
    open fun onStateChange(selected: Boolean): Boolean = false

    /**
     * Redraws the marker's icon, e.g. after its picture has loaded.
     */
    fun updateView() {
        marker?.setIcon(getBitmapDescriptor())
    }
}
