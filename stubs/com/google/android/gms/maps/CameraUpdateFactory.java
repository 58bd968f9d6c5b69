// Stand-in for Google Maps Android API's CameraUpdateFactory: makes camera updates that centre on their target.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    // The padding has no effect here; the camera centres on the bounds.
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds.getCenter());
    }
}
