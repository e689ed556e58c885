// Stand-in for Google Play services' GoogleMap: draws nothing; it keeps the markers, polylines,
// camera position, padding, map type and settings that the app gives it, so a run can read them.
package com.google.android.gms.maps;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    // The width in dp of the whole world at zoom 0.
    private static final double WORLD_SIZE_DP = 256;

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final Rect padding = new Rect();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnMapLoadedCallback mapLoadedCallback;

    GoogleMap(View view) {
        this.view = view;
        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> mapLoaded());
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    /**
     * Unlike the real map, the zoom is not clamped, so a newLatLngZoom at 30 keeps 30; only
     * newLatLngBounds stays within MIN_ZOOM and MAX_ZOOM.
     */
    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.applyTo(this);
    }

    /** Nothing is drawn, so the camera takes the end position at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding.set(left, top, right, bottom);
    }

    public Rect getPadding() {
        return new Rect(padding);
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * Only stored here; the real map throws SecurityException when the location permission is
     * missing.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** The map counts as loaded once its view has been laid out. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (view.isLaidOut()) {
            handler.post(this::mapLoaded);
        }
    }

    private void mapLoaded() {
        OnMapLoadedCallback callback = mapLoadedCallback;
        mapLoadedCallback = null;
        if (callback != null) {
            callback.onMapLoaded();
        }
    }

    CameraPosition fit(LatLngBounds bounds, int boundsPadding) {
        float density = view.getResources().getDisplayMetrics().density;
        double width = (view.getWidth() - padding.left - padding.right - 2.0 * boundsPadding) / density;
        double height = (view.getHeight() - padding.top - padding.bottom - 2.0 * boundsPadding) / density;
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("The map has no room for the bounds; it is not laid out yet.");
        }
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0) {
            lngSpan += 360;
        }
        double latSpan = mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude);
        double zoom = MAX_ZOOM;
        if (lngSpan > 0) {
            zoom = Math.min(zoom, log2(width * 360 / (WORLD_SIZE_DP * lngSpan)));
        }
        if (latSpan > 0) {
            zoom = Math.min(zoom, log2(height * 2 * Math.PI / (WORLD_SIZE_DP * latSpan)));
        }
        return new CameraPosition(bounds.getCenter(), (float) Math.max(MIN_ZOOM, zoom));
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return Math.log((1 + sin) / (1 - sin)) / 2;
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
