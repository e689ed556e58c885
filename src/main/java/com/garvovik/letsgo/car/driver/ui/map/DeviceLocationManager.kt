/*
 * Supplies the device's position once location permission is granted and the location settings
 * check succeeds. Every gated action goes through withPermissionAndGpsEnabled, which waits on
 * LocationPermissionManager and then on DeviceLocationEnabler before running. When
 * onGoogleApiClientConnected is invoked, fused location updates start and the last known position
 * is cached. Each update then refreshes that cache and drains the one-shot callback queue. connect
 * and disconnect delegate to GoogleApiClientManager.
 */
package com.garvovik.letsgo.car.driver.ui.map

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng

class DeviceLocationManager(val context: Context,
                            val locationPermissionManager: LocationPermissionManager,
                            val deviceLocationEnabler: DeviceLocationEnabler) {
    /**
     * Holds the most recent position and stays null until an update or last-known lookup fills it.
     */
    private var currentLocation: LatLng? = null
    /**
     * Receives this instance before locationRequest and the queue are initialized, because Kotlin
     * property initializers run in declaration order.
     */
    val apiClientManager: GoogleApiClientManager = GoogleApiClientManager(context, this)
    val locationRequest: LocationRequest = buildLocationRequest()
    private val toBeCalledOnceWithLocationQueue: MutableList<(LatLng) -> Unit> = mutableListOf()


    private fun buildLocationRequest(): LocationRequest {
        val locationRequest = LocationRequest()
        // Updates are requested every 1000 ms but accepted as often as every 500 ms.
        locationRequest.interval = 1000
        locationRequest.fastestInterval = 500
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        return locationRequest
    }

    fun onGoogleApiClientConnected() {
        withPermissionAndGpsEnabled {
            requestLocationUpdates()
            currentLocation = getLastLocation()
        }
    }

    private fun getLastLocation(): LatLng? {
        // If either coordinate is missing, the elvis return makes the whole function return null
        // without building a LatLng.
        return LatLng(apiClientManager.getLastLocation()?.latitude ?: return null,
                apiClientManager.getLastLocation()?.longitude ?: return null)
    }

    private fun requestLocationUpdates() {
        // Updates are requested when at least one of the fine or coarse permissions is held. With
        // neither, the method prints a message and returns.
        if (ActivityCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            System.out.println("Permission not granted")
            return
        }
        try {
            // Any Throwable from registering the request is printed and swallowed.
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClientManager.googleApiClient, locationRequest) { onLocationChanged(it) }
        }catch (e:Throwable){
            e.printStackTrace()
        }
    }

    private fun onLocationChanged(location: Location) {
        val latLng = LatLng(location.latitude, location.longitude)
        currentLocation = latLng
        // Callbacks run with the new position and then the queue is emptied, so each callback from
        // callOnceWithLocation fires on one update only.
        toBeCalledOnceWithLocationQueue.forEach { it(latLng) }
        toBeCalledOnceWithLocationQueue.clear()
    }

    fun getLocation(onLocationReturned: (LatLng?) -> Unit) {
        withPermissionAndGpsEnabled {
            // When no update has arrived yet, this falls back to a last-known lookup, so the
            // callback can still receive null.
            onLocationReturned(currentLocation ?: getLastLocation())
        }
    }

    fun callOnceWithLocation(callback: (LatLng) -> Unit) {
        // The callback is only queued and runs on the next location update, not with the cached
        // position.
        toBeCalledOnceWithLocationQueue.add(callback)
    }

    private fun withPermissionAndGpsEnabled(toBeInvoked: () -> Unit) {
        // Without permission, the same request is retried from withLocationPermission's callback,
        // so the permission check repeats before the settings check.
        if (!locationPermissionManager.locationPermissionGranted()) {
            locationPermissionManager
                    .withLocationPermission { withPermissionAndGpsEnabled(toBeInvoked) }
            return
        }

        // With permission, the settings check decides whether toBeInvoked runs, and it runs
        // asynchronously only on a SUCCESS status.
        deviceLocationEnabler.enableDeviceLocation(this, toBeInvoked)
    }

    fun connect() {
        apiClientManager.connect()
    }

    fun disconnect() {
        apiClientManager.disconnect()
    }
}
