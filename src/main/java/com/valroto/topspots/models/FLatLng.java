package com.valroto.topspots.models;

/**
 * A point of a tour's walking route, stored as an element of the tour's "polylines" list. The
 * maps LatLng has no no-arg constructor, so Firestore cannot read it back; this can.
 */
public class FLatLng {
    public double lat;
    public double lng;

    public FLatLng() {
        // Needed by Firestore's toObject
    }

    public FLatLng(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }
}
