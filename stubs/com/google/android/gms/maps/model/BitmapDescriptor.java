// Stand-in for the Google Maps SDK's marker image descriptor. It draws nothing; it only records what
// the image was made from, readable by tests through getHue / getBitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final float hue;
    private final Bitmap bitmap;

    BitmapDescriptor(float hue, Bitmap bitmap) {
        this.hue = hue;
        this.bitmap = bitmap;
    }

    /** Test hook: the hue of a default marker, NaN for other images. */
    public float getHue() {
        return hue;
    }

    /** Test hook: the bitmap given to fromBitmap, else null. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
