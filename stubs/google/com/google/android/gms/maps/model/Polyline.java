// Stand-in for Google Play services' Polyline: a line on a GoogleMap; it stays in the map's
// polyline list until removed.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<LatLng> points;
    private final List<Polyline> shownOn;

    /** Made by GoogleMap.addPolyline, which puts it in shownOn. */
    public Polyline(PolylineOptions options, List<Polyline> shownOn) {
        this.points = new ArrayList<>(options.getPoints());
        this.shownOn = shownOn;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void remove() {
        shownOn.remove(this);
    }
}
