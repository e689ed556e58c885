/*
 * Runs work only once fine and coarse location are both granted. withLocationPermission runs the
 * callback at once if they are granted; otherwise it queues the callback and, if no prompt is
 * pending, shows an explanation dialog whose confirm branch asks the host to request the
 * permissions. The host must pass its results to onRequestPermissionsResult. When every result is
 * granted, that method runs and clears the queue; on denial it shows a toast and prompts again.
 */
package com.garvovik.letsgo.car.driver.ui.map

import android.content.Context
import android.content.pm.PackageManager
import android.view.LayoutInflater
import androidx.core.content.ContextCompat
import com.garvovik.letsgo.car.driver.anko.toast
import com.garvovik.letsgo.car.driver.ui.map.permissions.BackgroundLocationPermissionDialog

class LocationPermissionManager(
    val context: Context,
    val layoutInflater: LayoutInflater,
    val requestPermission: (permissionArray: Array<String>) -> Unit
) {
    /**
     * Keeps one dialog or request in flight. It is cleared on dialog cancel, on an exception while
     * showing the dialog, and when a matching result arrives.
     */
    private var isLocationPermissionRequested = false
    private val backgroundLocationPermissionDialog by lazy { BackgroundLocationPermissionDialog(context, layoutInflater) }

    val PERMISSION_REQUEST_LOCATION = 1
    private val permissionsArray = arrayOf(
        android.Manifest.permission.ACCESS_FINE_LOCATION,
        android.Manifest.permission.ACCESS_COARSE_LOCATION
    )

    private var onPermissionGrantedQueue: MutableList<() -> Unit> = mutableListOf()

    fun locationPermissionGranted(): Boolean {
        return permissionsArray.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun withLocationPermission(onPermissionGranted: () -> Unit) {
        if (locationPermissionGranted()) {
            onPermissionGranted()
            return
        }
        try {
            if (!isLocationPermissionRequested) {
                isLocationPermissionRequested = true
                backgroundLocationPermissionDialog.showDialog({
                    onPermissionGrantedQueue.clear()
                    this.isLocationPermissionRequested = false
                }) {
                    requestPermission(permissionsArray)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            isLocationPermissionRequested = false
        }
        // Callbacks are queued even when a prompt is already pending, so several callers share one
        // request; cancelling the dialog discards all of them.
        onPermissionGrantedQueue.add(onPermissionGranted)
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == PERMISSION_REQUEST_LOCATION) {
            isLocationPermissionRequested = false
            // An empty grantResults array means the request was interrupted, so it counts as denied.
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                onPermissionGrantedQueue.forEach {
                    it()
                }
                onPermissionGrantedQueue.clear()
            } else {
                context.toast("Please provide all permissions")
                // Reopens the dialog; the empty callback only adds a no-op to the queue.
                withLocationPermission {}
            }
        }
    }
}
