// Stand-in for Google Play services' LatLngBounds: the smallest latitude/longitude box holding the
// included points (it may cross the 180th meridian).
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * Private here; the real class offers this constructor publicly and rejects a northeast that
     * lies south of the southwest.
     */
    private LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getCenter() {
        double east = northeast.longitude;
        if (east < southwest.longitude) {
            east += 360;
        }
        return new LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + east) / 2);
    }

    public static final class Builder {

        private boolean empty = true;
        private double south;
        private double north;
        private double west;
        private double east;

        public Builder include(LatLng point) {
            if (empty) {
                empty = false;
                south = north = point.latitude;
                west = east = point.longitude;
                return this;
            }
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            double lng = point.longitude;
            boolean inside = west <= east ? west <= lng && lng <= east : lng >= west || lng <= east;
            if (!inside) {
                // Widen on the side that adds less longitude.
                double westward = ((west - lng) % 360 + 360) % 360;
                double eastward = ((lng - east) % 360 + 360) % 360;
                if (westward < eastward) {
                    west = lng;
                } else {
                    east = lng;
                }
            }
            return this;
        }

        public LatLngBounds build() {
            if (empty) {
                throw new IllegalStateException("No points were included.");
            }
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
