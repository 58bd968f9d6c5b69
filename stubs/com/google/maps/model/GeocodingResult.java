// Stand-in for the Google Maps web services client's GeocodingResult: address components, formatted address and location of one match.
package com.google.maps.model;

public class GeocodingResult {
    public AddressComponent[] addressComponents;
    public String formattedAddress;
    public Geometry geometry;
}
