// Stand-in for Google Maps Android API's BitmapDescriptor: keeps the bitmap or resource id a marker icon was made from.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    // Null for resource and default icons.
    public Bitmap getBitmap() {
        return bitmap;
    }

    // 0 unless made by fromResource.
    public int getResourceId() {
        return resourceId;
    }
}
