/*
 * Callback that delivers a selected string, an integer and a map coordinate.
 */
package com.valroto.topspots.services;

import com.google.android.gms.maps.model.LatLng;

public interface PositionSelectedData {
    void onSelectedData(String data, int integer, LatLng latLng);
}
