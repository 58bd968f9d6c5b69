// Stand-in for Google Maps Android API's OnMapReadyCallback: told the map once SupportMapFragment.getMapAsync is called.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
