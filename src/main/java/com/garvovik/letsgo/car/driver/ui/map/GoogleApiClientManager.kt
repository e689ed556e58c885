/*
 * Wraps a Google Play services client with the location API and turns its connection events into
 * calls on DeviceLocationManager. The client is built once at construction, with this object as
 * both connection listeners. connect() starts the asynchronous connection, onConnected then
 * notifies the location manager, and getLastLocation reads the fused provider's cached fix through
 * the same client. A failed connection only shows a toast.
 */
package com.garvovik.letsgo.car.driver.ui.map

import android.content.Context
import android.location.Location
import android.os.Bundle
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.garvovik.letsgo.car.driver.anko.toast

class GoogleApiClientManager(val context: Context, val locationManager: DeviceLocationManager) : GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    val googleApiClient: GoogleApiClient = GoogleApiClient.Builder(context)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build()

    //Google Api Client Connection Listener
    override fun onConnectionSuspended(cause: Int) {
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        context.toast("Failed to get your location. Try again later.")
    }

    override fun onConnected(bundle: Bundle?) {
        locationManager.onGoogleApiClientConnected()
    }


    fun connect() {
        googleApiClient.connect()
    }

    fun disconnect() {
        googleApiClient.disconnect()
    }

    @SuppressWarnings("deprecation")
    fun getLastLocation(): Location? {
        return LocationServices.FusedLocationApi.getLastLocation(googleApiClient)
    }

}
