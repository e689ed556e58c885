// Stand-in for Google Play services' Marker: a marker on a GoogleMap; it stays in the map's marker
// list until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final LatLng position;
    private final BitmapDescriptor icon;
    private final String title;
    private final String snippet;
    private final boolean draggable;
    private final List<Marker> shownOn;
    private boolean infoWindowShown;

    /** Made by GoogleMap.addMarker, which puts it in shownOn. */
    public Marker(MarkerOptions options, List<Marker> shownOn) {
        this.position = options.position;
        this.icon = options.icon;
        this.title = options.title;
        this.snippet = options.snippet;
        this.draggable = options.draggable;
        this.shownOn = shownOn;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void showInfoWindow() {
        infoWindowShown = shownOn.contains(this);
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        shownOn.remove(this);
        infoWindowShown = false;
    }
}
