// Stand-in for the Google Maps web services client's AddressComponentType: the component types the app looks for.
package com.google.maps.model;

public enum AddressComponentType {
    STREET_NUMBER,
    ROUTE,
    LOCALITY,
    ADMINISTRATIVE_AREA_LEVEL_1,
    POSTAL_CODE,
    COUNTRY
}
