package com.galnetix.fmd.custom.custommaker

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

/**
 * Puts CustomMarkers on a map and keeps them in markers. Set as the map's marker click listener,
 * it passes a click on one of its markers to its own listener first; when that does not consume
 * it, the clicked marker becomes the selected one.
 */
class MarkerManager<T : CustomMarker>(private val map: GoogleMap) : GoogleMap.OnMarkerClickListener {

    interface OnMarkerClickListener<T : CustomMarker> {
        /**
         * True consumes the click.
         */
        fun onMarkerClick(marker: T?): Boolean
    }

    private val mMarkers = mutableListOf<T>()
    private var onMarkerClickListener: OnMarkerClickListener<T>? = null
    private var selectedMarker: T? = null

    val markers: List<T>
        get() = mMarkers

    fun setOnMarkerClickListener(listener: OnMarkerClickListener<T>?) {
        onMarkerClickListener = listener
    }

    fun addMarker(marker: T) {
        val markerOptions = MarkerOptions()
        marker.prepareMarker(markerOptions)
        marker.marker = map.addMarker(markerOptions)
        mMarkers.add(marker)
        marker.onAdd()
    }

    fun removeMarker(marker: T) {
        if (selectedMarker == marker) selectedMarker = null
        marker.marker?.remove()
        marker.marker = null
        mMarkers.remove(marker)
    }

    /**
     * Clicks on markers this manager did not add are left to the map.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        val customMarker = mMarkers.firstOrNull { it.marker == marker } ?: return false
        if (onMarkerClickListener?.onMarkerClick(customMarker) == true) return true

        selectedMarker?.onStateChange(false)
        selectedMarker = customMarker
        return customMarker.onStateChange(true)
    }
}
