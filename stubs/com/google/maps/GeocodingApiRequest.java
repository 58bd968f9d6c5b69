// Stand-in for the Google Maps web services client's GeocodingApiRequest: geocodes offline, parsing "street, city, state zip, USA" and placing each address at a point hashed from its text; reverse geocoding answers with the nearest address geocoded so far.
package com.google.maps;

import com.google.maps.model.AddressComponent;
import com.google.maps.model.AddressComponentType;
import com.google.maps.model.GeocodingResult;
import com.google.maps.model.Geometry;
import com.google.maps.model.LatLng;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Geocodes without a network. The address is split at commas and a trailing USA part is dropped.
 * The last two parts become city and "state zip", and the rest becomes the street. The location is
 * hashed from the formatted text, so the same address always gets the same point. Reverse
 * geocoding can only find addresses geocoded earlier in the process, and onFailure is never
 * called.
 */
public class GeocodingApiRequest implements PendingResult<GeocodingResult[]> {
    // Every address geocoded in this process, by its lower-cased formatted address.
    private static final Map<String, GeocodingResult> KNOWN = new LinkedHashMap<>();
    private static final Pattern STREET = Pattern.compile("(\\d+\\w*)\\s+(.+)");
    private static final Pattern STATE_ZIP = Pattern.compile("(.*?)\\s*(\\d{5}(?:-\\d{4})?)?");

    private String address;
    private LatLng latlng;

    GeocodingApiRequest() {
    }

    public GeocodingApiRequest address(String address) {
        this.address = address;
        return this;
    }

    GeocodingApiRequest latlng(LatLng latlng) {
        this.latlng = latlng;
        return this;
    }

    // Answers at once on the calling thread; no match gives an empty array, as ZERO_RESULTS does.
    @Override
    public void setCallback(Callback<GeocodingResult[]> callback) {
        callback.onResult(address != null ? geocode(address) : reverseGeocode(latlng));
    }

    // Test hook: forget the addresses geocoded so far.
    public static void clearKnownAddresses() {
        KNOWN.clear();
    }

    private static GeocodingResult[] geocode(String query) {
        List<String> parts = new ArrayList<>();
        for (String part : query.split(",")) {
            part = part.trim().replaceAll("\\s+", " ");
            if (!part.isEmpty()) parts.add(part);
        }
        if (!parts.isEmpty() && parts.get(parts.size() - 1).matches("(?i)usa?|united states")) {
            parts.remove(parts.size() - 1);
        }
        // Street, city and "state zip" are needed; anything shorter finds nothing.
        if (parts.size() < 3) return new GeocodingResult[0];

        String street = String.join(", ", parts.subList(0, parts.size() - 2));
        String city = parts.get(parts.size() - 2);
        Matcher stateZip = STATE_ZIP.matcher(parts.get(parts.size() - 1));
        stateZip.matches();
        String state = stateZip.group(1);
        if (state.length() == 2) state = state.toUpperCase(Locale.US);
        String zip = stateZip.group(2);

        List<AddressComponent> components = new ArrayList<>();
        Matcher numberRoute = STREET.matcher(street);
        if (numberRoute.matches()) {
            components.add(new AddressComponent(numberRoute.group(1), numberRoute.group(1), AddressComponentType.STREET_NUMBER));
            components.add(new AddressComponent(numberRoute.group(2), numberRoute.group(2), AddressComponentType.ROUTE));
        } else {
            components.add(new AddressComponent(street, street, AddressComponentType.ROUTE));
        }
        components.add(new AddressComponent(city, city, AddressComponentType.LOCALITY));
        if (!state.isEmpty()) {
            components.add(new AddressComponent(state, state, AddressComponentType.ADMINISTRATIVE_AREA_LEVEL_1));
        }
        if (zip != null) components.add(new AddressComponent(zip, zip, AddressComponentType.POSTAL_CODE));
        components.add(new AddressComponent("United States", "US", AddressComponentType.COUNTRY));

        GeocodingResult result = new GeocodingResult();
        result.addressComponents = components.toArray(new AddressComponent[0]);
        result.formattedAddress = street + ", " + city + ", " + (state + " " + (zip == null ? "" : zip)).trim() + ", USA";
        String key = result.formattedAddress.toLowerCase(Locale.US);
        result.geometry = new Geometry();
        result.geometry.location = pointFor(key);
        KNOWN.put(key, result);
        return new GeocodingResult[]{result};
    }

    // A fixed point for the text, inside latitudes 33..45 and longitudes -115..-82.
    private static LatLng pointFor(String key) {
        UUID hash = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
        double a = (hash.getMostSignificantBits() >>> 11) * 0x1.0p-53;
        double b = (hash.getLeastSignificantBits() >>> 11) * 0x1.0p-53;
        return new LatLng(33 + 12 * a, -115 + 33 * b);
    }

    /**
     * Unlike the real service, this returns only the single nearest stored address, however far
     * away it is, and nothing when no address has been geocoded yet.
     */
    private static GeocodingResult[] reverseGeocode(LatLng point) {
        GeocodingResult nearest = null;
        double best = Double.MAX_VALUE;
        for (GeocodingResult result : KNOWN.values()) {
            LatLng at = result.geometry.location;
            double dLat = at.lat - point.lat;
            double dLng = (at.lng - point.lng) * Math.cos(Math.toRadians(point.lat));
            double distance = dLat * dLat + dLng * dLng;
            if (distance < best) {
                best = distance;
                nearest = result;
            }
        }
        return nearest == null ? new GeocodingResult[0] : new GeocodingResult[]{nearest};
    }
}
