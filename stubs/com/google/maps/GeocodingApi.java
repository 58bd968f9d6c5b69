// Stand-in for the Google Maps web services client's GeocodingApi: starts forward and reverse geocoding requests answered offline by GeocodingApiRequest.
package com.google.maps;

import com.google.maps.model.LatLng;

public class GeocodingApi {
    private GeocodingApi() {
    }

    public static GeocodingApiRequest newRequest(GeoApiContext context) {
        return new GeocodingApiRequest();
    }

    public static GeocodingApiRequest reverseGeocode(GeoApiContext context, LatLng location) {
        return new GeocodingApiRequest().latlng(location);
    }
}
