/*
 * Manages the driver's Google map: camera moves, map type, and the pickup and destination markers
 * and route lines of a ride. onMapReady stores the map, jumps to the saved last camera position,
 * sets up the my-location layer when permission is granted, redraws any ride markers already
 * requested, and then runs the queued actions. Only zoomToDriverLocation and
 * zoomToPickupIfMapIsReady queue their work until the map is ready; other methods do nothing while
 * the map is null. Ride state lives in ridePoints, which showRideMarkers sets and clearMap removes
 * from the map and drops.
 */
package com.garvovik.letsgo.car.driver.ui.map

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.garvovik.letsgo.car.driver.commons.StoredByGson

class GoogleMapManager(val view: MapsActivity, val permissionManager: LocationPermissionManager,
                       val locationManager: DeviceLocationManager) : OnMapReadyCallback {


    private var map: GoogleMap? = null
    /**
     * Becomes true only at the end of onMapReady, after the queued actions have run. Until then,
     * the two queuing methods add to the list instead of acting.
     */
    var isMapReady = false

    /**
     * Actions requested before the map existed, run in the order they were added.
     */
    private val toBeCalledWhenMapIsReady = mutableListOf<() -> Unit>()

    companion object {
        // Held in the companion, so every instance shares one value, which is delegated to
        // StoredByGson under the key "lastCameraPosition". zoomToDriverLocation writes it and
        // onMapReady reads it to set the first view.
        var lastCameraPosition: LatLng? by StoredByGson("lastCameraPosition", LatLng::class.java)
    }

    override fun onMapReady(googleMap: GoogleMap) {

        map = googleMap

        // setPadding takes pixels, so 72 pixels at the top shift the camera centre and the map
        // controls down.
        map?.setPadding(0, 72, 0, 0)

        // Moves without animation, so the map opens at the last known place before any fresh
        // location arrives.
        zoomOnToDriverLastLocation()

        // The my-location layer is enabled only after permission is granted. The built-in
        // my-location button stays hidden.
        permissionManager.withLocationPermission {
            map?.isMyLocationEnabled = true
            map?.uiSettings?.isMyLocationButtonEnabled = false
            map?.uiSettings?.isRotateGesturesEnabled = true
        }

        // showRideMarkers may have run before the map existed; showRideMarkersFromSaved then
        // returned early but kept ridePoints, so the markers are drawn here.
        if (ridePoints != null) {
            showRideMarkersFromSaved()
        }

        // The queue runs before isMapReady is set, so a call made during this loop is still queued
        // rather than run at once.
        toBeCalledWhenMapIsReady.forEach {
            it.invoke()
        }

        isMapReady = true
    }

    /**
     * Waits for the map to be ready (if it is not ready yet),
     * then checks that we have permission to access location,
     * then gets the location and zooms the map to it
     **/
    fun zoomToDriverLocation() {
        //Assign the code block to function so we use it on two situations (map is ready or not)
        val code: () -> Unit = {
            permissionManager.withLocationPermission {
                Log.d("GMM", "onMapReady enable map location")
                map?.isMyLocationEnabled = true
                // The location is saved as lastCameraPosition, so the next onMapReady starts at
                // this spot at the same zoom of 12.
                locationManager.callOnceWithLocation {
                    animateToLocation(it, 12f)
                    lastCameraPosition = it
                }
            }
        }

        //if map is ready, then we can invoke the function directly
        if (isMapReady) {
            code()
        } else { //else we add the function to another list of functions (so they are called when the map is ready)
            toBeCalledWhenMapIsReady.add(code)
        }
    }

    private fun moveCamera(pointLatLng: LatLng?) {
        pointLatLng ?: return
        map?.animateCamera(CameraUpdateFactory.newLatLng(pointLatLng))
    }

    /**
     * Jumps at once, unlike animateToLocation, which animates to a new target and zoom.
     */
    private fun closeOnLocation(l: LatLng, zoom: Float) {
        map?.moveCamera(CameraUpdateFactory.newLatLngZoom(l, zoom))
    }

    fun animateToLocation(location: LatLng, zoom: Float) {
        val cameraPosition = CameraPosition.Builder()
                .target(location) // center
                .zoom(zoom) //zoom level
                .build()                   //build camera position
        map?.animateCamera(
                CameraUpdateFactory.newCameraPosition(cameraPosition))
    }

    private fun zoomOnToDriverLastLocation() {
        val location = lastCameraPosition ?: return
        closeOnLocation(location, 12f)
    }

    /**
     * Zoom 14 is closer than the 12 used for the driver's saved location. A null location shows a
     * dialog instead of moving.
     */
    fun zoomToCurrentPoint() {
        locationManager.getLocation { location ->
            if (location == null) {
                view.showLocationNotAvailableDialog()
                return@getLocation
            }
            animateToLocation(location, 14f)
        }
    }

    /**
     * Any type other than normal, such as hybrid, switches to normal. With no map, the check fails
     * and the assignment does nothing.
     */
    fun switchMapType() {
        if (map?.mapType == GoogleMap.MAP_TYPE_NORMAL) {
            map?.mapType = GoogleMap.MAP_TYPE_SATELLITE
        } else {
            map?.mapType = GoogleMap.MAP_TYPE_NORMAL
        }
    }

    fun zoomToPickupIfMapIsReady(presenter: MapsPresenter) {
        val code = { zoomToPickupPoint(presenter) }
        if (isMapReady) {
            code()
        } else {
            toBeCalledWhenMapIsReady.add(code)
        }
    }

    fun zoomToPickupPoint(presenter: MapsPresenter) {
        // If there is no ongoing ride or either coordinate is null, the camera does not move.
        val pickupLat = presenter.getOngoingRide()?.pickupLat ?: return
        val pickupLng = presenter.getOngoingRide()?.pickupLng ?: return
        animateToLocation(LatLng(pickupLat, pickupLng), 14f)
    }

    fun zoomToDestPoint(presenter: MapsPresenter) {
        val destLat = presenter.getOngoingRide()?.destLat ?: return
        val destLng = presenter.getOngoingRide()?.destLng ?: return
        animateToLocation(LatLng(destLat, destLng), 14f)
    }

    fun zoomToCurrentToPickupRoute(presenter: MapsPresenter) {
        locationManager.getLocation { location ->
            if (location == null) {
                view.showLocationNotAvailableDialog()
                return@getLocation
            }

            // The bounds span the pickup and the current location. newLatLngBounds fits both on
            // screen with view.toDip(72) of padding on each side.
            val builder = LatLngBounds.Builder()
            val pickupLat = presenter.getOngoingRide()?.pickupLat ?: return@getLocation
            val pickupLng = presenter.getOngoingRide()?.pickupLng ?: return@getLocation
            builder.include(LatLng(pickupLat, pickupLng))
            builder.include(location)

            val cu = CameraUpdateFactory.newLatLngBounds(builder.build(), view.toDip(72))
            map?.animateCamera(cu)
        }

    }

    fun zoomToPickupToDestRoute(presenter: MapsPresenter) {

        val builder = LatLngBounds.Builder()
        val pickupLatLng = run {
            // run is inline, so this return leaves zoomToPickupToDestRoute itself; a missing
            // pickup or destination means the camera does not move.
            val pickupLat = presenter.getOngoingRide()?.pickupLat ?: return
            val pickupLng = presenter.getOngoingRide()?.pickupLng ?: return
            LatLng(pickupLat, pickupLng)
        }

        val destLatLng = run {
            val destLat = presenter.getOngoingRide()?.destLat ?: return
            val destLng = presenter.getOngoingRide()?.destLng ?: return
            LatLng(destLat, destLng)
        }

        builder.include(pickupLatLng)
        builder.include(destLatLng)
        val cu = CameraUpdateFactory.newLatLngBounds(builder.build(), view.toDip(72))
        map?.animateCamera(cu)
    }

    /**
     * Holds a ride's points together with the markers and polylines drawn for them, so that later
     * calls can remove those map objects.
     */
    data class RidePointsDs(var pickupPoint: LatLng,
                            var destPoint: LatLng? = null,
                            var pickupMarker: Marker? = null,
                            var destMarker: Marker? = null,
                            var currentToPickupPolyline: Polyline? = null,
                            var pickupToDestPolyline: Polyline? = null,
                            var routeOptions: Pair<PolylineOptions?, PolylineOptions?> = Pair(null, null)
    )

    private var ridePoints: RidePointsDs? = null

    fun showRideMarkers(pickupPoint: LatLng, destPoint: LatLng?,
                        routeOptions: Pair<PolylineOptions?, PolylineOptions?>) {
        clearMap()
        // clearMap has just removed the old markers and lines, so this record starts with no map
        // objects except the route options.
        ridePoints = RidePointsDs(pickupPoint, destPoint)
        ridePoints?.routeOptions = routeOptions
        showRideMarkersFromSaved()
    }

    private fun showRideMarkersFromSaved() {
        // With no map, ridePoints is kept so that onMapReady can draw the markers later.
        map ?: return

        ridePoints?.pickupMarker?.remove()
        // The receiver of run is nullable here, and return leaves the whole method if ridePoints
        // is null.
        ridePoints?.pickupMarker = ridePoints.run {
            map?.addMarker(MarkerOptions()
                    .position(this?.pickupPoint ?: return)
                    .icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("pickup_loc", 100, 100)))
                    .draggable(false)
            )
        }

        ridePoints?.destMarker?.remove()
        ridePoints?.run {
            // The destination is optional. Without it, only the old destination marker is removed
            // and the pickup marker stays alone.
            destPoint ?: return@run
            ridePoints?.destMarker = map?.addMarker(MarkerOptions()
                    .position(destPoint ?: return)
                    .icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("dest_loc", 100, 100)))
                    .draggable(false)
            )
        }

    }

    /**
     * The marker is not kept in ridePoints, so clearMap does not remove it; the caller must remove
     * it.
     */
    fun showMarker(latLng: LatLng): Marker? {
        map ?: return null

        return map?.addMarker(MarkerOptions()
                .position(latLng)
                .icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("driver_dest", 100, 100)))
                .draggable(false)
        )
    }

    /**
     * Picks the pickup or destination of the ongoing ride and hands it to the view to start
     * navigation. A missing ride or coordinate starts nothing.
     */
    fun navigate(toPickUp: Boolean, presenter: MapsPresenter) {
        val latLng = if (toPickUp) {
            val pickupLat = presenter.getOngoingRide()?.pickupLat ?: return
            val pickupLng = presenter.getOngoingRide()?.pickupLng ?: return
            LatLng(pickupLat, pickupLng)
        } else {
            val destLat = presenter.getOngoingRide()?.destLat ?: return
            val destLng = presenter.getOngoingRide()?.destLng ?: return
            LatLng(destLat, destLng)
        }

        view.startNavigation(latLng)
    }

    /**
     * Removes all four map objects before dropping the record, since a null record would leave no
     * way to reach them.
     */
    fun clearMap() {
        ridePoints?.pickupMarker?.remove()
        ridePoints?.destMarker?.remove()
        ridePoints?.currentToPickupPolyline?.remove()
        ridePoints?.pickupToDestPolyline?.remove()
        ridePoints = null
    }

    fun resizeMapIcons(iconName: String, width: Int, height: Int): Bitmap {
        // Looks up the drawable by name at run time and scales it to the given size without
        // filtering; callers pass 100 by 100.
        val imageBitmap = BitmapFactory.decodeResource(view.resources, view.resources.getIdentifier(iconName, "drawable", view.packageName))
        return Bitmap.createScaledBitmap(imageBitmap, width, height, false)
    }

    fun showCurrentToPickupRoute(polylineOptions: PolylineOptions) {
        // Routes are shown only after showRideMarkers has created ridePoints; otherwise the
        // options are neither drawn nor saved.
        val ridePoints = ridePoints ?: return
        ridePoints.currentToPickupPolyline?.remove()
        ridePoints.currentToPickupPolyline = map?.addPolyline(polylineOptions)

        // The view saves the options even when the map is null and no polyline was added.
        view.saveCurrentToPickupRoutePolylineOptions(polylineOptions)
    }

    fun showPickupToDestRoute(polylineOptions: PolylineOptions) {
        val ridePoints = ridePoints ?: return
        ridePoints.pickupToDestPolyline?.remove()
        ridePoints.pickupToDestPolyline = map?.addPolyline(polylineOptions)

        view.savePickupToDestRoutePolylineOptions(polylineOptions)
    }


    /**
     * Returns null until onMapReady has stored the map.
     */
    fun getCenter() = map?.cameraPosition?.target

    fun getZoomLevel() = map?.cameraPosition?.zoom
}
