/*
 * Shows a ride request on a Google map: a pickup marker, an optional destination marker, up to two
 * route polylines and a one-time camera fit. onMapReady stores the map and turns on the location
 * layer once permission is granted. It then draws from the saved RidePointsDs and zooms after the
 * map finishes loading. showRideMarkers later swaps in new points and routes, removing the old
 * overlays first. Calls made before onMapReady draw nothing because map is null, but their points
 * are kept and drawn when the map arrives.
 */
package com.garvovik.letsgo.car.driver.ui.request

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.anko.dimentions.dip
import com.garvovik.letsgo.car.driver.ui.map.DeviceLocationManager
import com.garvovik.letsgo.car.driver.ui.map.LocationPermissionManager

class RequestMapManager(private val view: NewRequestActivity, private val permissionManager: LocationPermissionManager,
                        private val locationManager: DeviceLocationManager, private val pickupPoint: LatLng,
                        private val destinationPoint: LatLng?, private val pickupAddress: String, private val destAddress: String?)
    : OnMapReadyCallback {

    private var map: GoogleMap? = null
    /**
     * Set true only after a camera move succeeds, so zoomMap moves the camera at most once; a
     * failed attempt leaves it false so a later call retries.
     */
    private var didZoom: Boolean = false

    /**
     * Starts with the constructor points and no routes; showRideMarkers replaces it.
     */
    private var ridePoints = RidePointsDs(pickupPoint, destinationPoint)

    override fun onMapReady(googleMap: GoogleMap) {
        this.map = googleMap
        // Top padding is 72 raw pixels, unlike the dip(72) bounds margin, so camera moves and map
        // controls treat that strip as covered.
        map?.setPadding(0, 72, 0, 0)
        permissionManager.withLocationPermission {
            map?.isMyLocationEnabled = true
            map?.uiSettings?.isMyLocationButtonEnabled = false
            map?.uiSettings?.isRotateGesturesEnabled = true
        }

        showRideMarkersFromSaved()

        map?.setOnMapLoadedCallback {
            zoomMap()
        }
    }

    fun zoomMap() {
        if (didZoom) {
            return
        }

        map?.run {

            // Any exception is printed and yields false, such as the one newLatLngBounds can raise
            // before the map has been laid out. The branch follows the constructor's
            // destinationPoint, not the one last passed to showRideMarkers.
            didZoom = try {
                if (destinationPoint == null) {
                    zoomToPickupLocation()
                } else {
                    zoomToPickupToDestRoute()
                }
                true
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }
    }

    private fun closeOnLocation(location: LatLng, zoom: Float) {
        map?.moveCamera(CameraUpdateFactory.newLatLngZoom(location, zoom))
    }

    private fun zoomToPickupLocation() {
        closeOnLocation(pickupPoint, 12.0f)
    }

    private fun zoomToPickupToDestRoute() {
        val latLngBounds = with(LatLngBounds.Builder()) {
            include(pickupPoint)
            // The !! holds because zoomMap calls this only when destinationPoint is non-null.
            include(destinationPoint!!)
            build()
        }
        map?.let {
            // Fits both points with a 72 dip margin on every side.
            val cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, view.dip(72))
            it.moveCamera(cameraUpdate)
        }
    }

    /**
     * In routeOptions, first is the current-to-pickup route and second is pickup-to-destination; a
     * null part is not drawn. Marker snippets still come from the constructor addresses.
     */
    fun showRideMarkers(pickupPoint: LatLng, destPoint: LatLng?, routeOptions: Pair<PolylineOptions?, PolylineOptions?>) {
        clearMap()
        ridePoints = RidePointsDs(pickupPoint, destPoint)
        ridePoints.routeOptions = routeOptions

        showRideMarkersFromSaved()
    }

    private fun showRideMarkersFromSaved() {
        map?.run {
            // Removing the previous marker keeps a repeated call from leaving two pickup markers.
            ridePoints.pickupMarker?.remove()

            ridePoints.pickupMarker = addMarker(
                    MarkerOptions()
                            .position(ridePoints.pickupPoint)
                            .icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("pickup_loc", 100, 100)))
                            .title(view.getString(R.string.pickup_point))
                            .snippet(pickupAddress)
                            .draggable(false))
            //Show pickup info window always
            ridePoints.pickupMarker?.showInfoWindow()

            ridePoints.destMarker?.remove()

            ridePoints.destPoint?.run {
                // Written as map?. because inside destPoint?.run the receiver is the LatLng, not
                // the map.
                ridePoints.destMarker = map?.addMarker(MarkerOptions()
                        .position(this)
                        .icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("dest_loc", 100, 100)))
                        .title(view.getString(R.string.destination_point))
                        .snippet(destAddress)
                        .draggable(false))
            }
            ridePoints.routeOptions.first?.let { showCurrentToPickupRoute(it) }
            ridePoints.routeOptions.second?.let { showPickupToDestRoute(it) }
        }
    }

    /**
     * Removes the overlays but keeps the stale references; showRideMarkers replaces ridePoints
     * right after.
     */
    private fun clearMap() {
        ridePoints.pickupMarker?.remove()
        ridePoints.destMarker?.remove()
        ridePoints.currentToPickupPolyline?.remove()
        ridePoints.pickupToDestPolyline?.remove()
    }

    /**
     * Finds the drawable by name at runtime, decodes it and scales it to the given pixel size
     * without filtering, e.g. 100 by 100 for both markers.
     */
    private fun resizeMapIcons(iconName: String, width: Int, height: Int): Bitmap {
        val imageBitmap = BitmapFactory.decodeResource(view.resources, view.resources.getIdentifier(iconName, "drawable", view.packageName))
        return Bitmap.createScaledBitmap(imageBitmap, width, height, false)
    }

    private fun showCurrentToPickupRoute(polylineOptions: PolylineOptions) {
        ridePoints.currentToPickupPolyline?.remove()
        ridePoints.currentToPickupPolyline = map?.addPolyline(polylineOptions)
    }

    private fun showPickupToDestRoute(polylineOptions: PolylineOptions) {
        ridePoints.pickupToDestPolyline?.remove()
        ridePoints.pickupToDestPolyline = map?.addPolyline(polylineOptions)
    }

    /**
     * Holds both the input points and routes and the map objects drawn from them, so each redraw
     * can remove what the last one added.
     */
    data class RidePointsDs(var pickupPoint: LatLng, var destPoint: LatLng? = null, var pickupMarker: Marker? = null,
                            var destMarker: Marker? = null, var currentToPickupPolyline: Polyline? = null,
                            var pickupToDestPolyline: Polyline? = null,
                            var routeOptions: Pair<PolylineOptions?, PolylineOptions?> = Pair(null, null))

}
