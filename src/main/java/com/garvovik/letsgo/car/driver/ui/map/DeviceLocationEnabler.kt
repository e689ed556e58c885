/*
 * Checks whether the device's location settings satisfy a DeviceLocationManager's location
 * request, using the Play services SettingsApi, and reacts to the asynchronous answer.
 * enableDeviceLocation stores the manager and callback, then registers a result callback. On
 * SUCCESS the callback runs. On RESOLUTION_REQUIRED the Status goes to the constructor-supplied
 * requestEnablingLocation, so the caller can prompt the user. On SETTINGS_CHANGE_UNAVAILABLE a
 * toast is shown. onResolutionResult receives the outcome of that prompt and only logs it.
 */
package com.garvovik.letsgo.car.driver.ui.map

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.garvovik.letsgo.car.driver.anko.toast

class DeviceLocationEnabler(private val requestEnablingLocation: (Status) -> Unit,
                            private val context: Context) {
    companion object {
        val RESOLUTION_RESULT_SUCCESSFUL = Activity.RESULT_OK
    }

    private lateinit var locationManager: DeviceLocationManager
    private lateinit var onLocationEnabled: () -> Unit

    fun enableDeviceLocation(locationManager: DeviceLocationManager, onLocationEnabled: () -> Unit) {
        val result = checkLocationSettings(locationManager)
        this.locationManager = locationManager
        this.onLocationEnabled = onLocationEnabled
        // The answer arrives through a callback, so this method returns before onLocationEnabled
        // runs or the user is prompted.
        setCallbackFor(result, onLocationEnabled)
    }

    private fun checkLocationSettings(locationManager: DeviceLocationManager)
            : PendingResult<LocationSettingsResult> {
        // The settings check is built from the manager's own locationRequest, so it tests for the
        // interval and priority that the manager will later request.
        val builder = LocationSettingsRequest.Builder()
                .addLocationRequest(locationManager.locationRequest)
        return LocationServices.SettingsApi
                .checkLocationSettings(locationManager.apiClientManager.googleApiClient, builder.build())
    }

    private fun setCallbackFor(result: PendingResult<LocationSettingsResult>,
                               onLocationEnabled: () -> Unit) {
        result.setResultCallback { locationSettingsResult ->
            when (locationSettingsResult.status.statusCode) {
                LocationSettingsStatusCodes.SUCCESS -> {
                    onLocationEnabled()
                }
                LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                    toast(context, "This app does not support your device")
                }
                LocationSettingsStatusCodes.RESOLUTION_REQUIRED ->
                    requestEnablingLocation(locationSettingsResult.status)
            }
        }
    }

    fun onResolutionResult(resultCode: Int) {
        when (resultCode) {
            Activity.RESULT_OK -> {
                Log.d("log", "Activity.RESULT_OK is -1")
            }
            Activity.RESULT_CANCELED -> {
                Log.d("log", "Activity.RESULT_CANCELED is 0")
            }
            else -> Log.d("log", "else is called")
        }
    }
}
