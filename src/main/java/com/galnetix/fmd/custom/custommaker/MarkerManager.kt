package com.galnetix.fmd.custom.custommaker

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

/**
 * Puts CustomMarkers on a map and keeps them in markers. Set as the map's marker click listener,
 * it makes the clicked one of its markers the selected one, then passes the click to its own
 * listener, whose answer says whether the map's own reaction is consumed.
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
        selectedMarker?.onStateChange(false)
        selectedMarker = customMarker
        val handled = customMarker.onStateChange(true)
        return onMarkerClickListener?.onMarkerClick(customMarker) ?: handled
    }
}
