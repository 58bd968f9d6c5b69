// Stand-in for the Google Maps web services client's LatLng: a latitude/longitude pair in degrees.
package com.google.maps.model;

public class LatLng {
    public double lat;
    public double lng;

    public LatLng(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    @Override
    public String toString() {
        return lat + "," + lng;
    }
}
