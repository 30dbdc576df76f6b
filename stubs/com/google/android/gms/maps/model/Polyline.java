// Stand-in for the Google Maps SDK's Polyline: a line of an undrawn GoogleMap, keeping its points;
// remove() takes it off the map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<Polyline> mapPolylines;
    private final List<LatLng> points;

    /** Made by GoogleMap.addPolyline; mapPolylines is the map's list of lines, which holds this one. */
    public Polyline(PolylineOptions options, List<Polyline> mapPolylines) {
        this.mapPolylines = mapPolylines;
        this.points = new ArrayList<>(options.getPoints());
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setColor(int color) {
    }

    public void setClickable(boolean clickable) {
    }

    public void remove() {
        mapPolylines.remove(this);
    }
}
