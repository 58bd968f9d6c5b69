// Stand-in for the Google Maps web services client's Geometry: the location of a geocoding result.
package com.google.maps.model;

public class Geometry {
    public LatLng location;
}
