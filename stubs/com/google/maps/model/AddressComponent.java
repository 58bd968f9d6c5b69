// Stand-in for the Google Maps web services client's AddressComponent: one typed part of a geocoded address.
package com.google.maps.model;

public class AddressComponent {
    public String longName;
    public String shortName;
    public AddressComponentType[] types;

    public AddressComponent(String longName, String shortName, AddressComponentType type) {
        this.longName = longName;
        this.shortName = shortName;
        this.types = new AddressComponentType[]{type};
    }
}
