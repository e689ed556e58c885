/*
 * Runs a caller's action once background location access is available, requesting
 * ACCESS_BACKGROUND_LOCATION through the Activity Result API when needed.
 * checkBackgroundLocationPermission runs the callback at once below API 29 or when access is
 * already granted. When the system says a rationale is due, it shows the caller-supplied
 * explanation before requesting; otherwise it requests directly. requestPermission stores the
 * callback in a shared field before launching, so the result handler registered at construction
 * can run it on grant. On denial, the handler shows the explanation again and re-requests with the
 * same callback.
 */
package com.garvovik.letsgo.car.driver.ui.map.permissions

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class BackgroundLocationPermissionGetter(
        private val activity: ComponentActivity,
        private val showMessageForFloatingPermission: (String, () -> Unit) -> Unit
) {

    private val TAG = this::class.simpleName
    /**
     * registerForActivityResult must run before the activity reaches STARTED, so this object has
     * to be constructed early in the activity's lifecycle.
     */
    private val requestPermissionLauncher =
            activity.registerForActivityResult(
                    ActivityResultContracts.RequestPermission()
            ) { isGranted ->
                Log.i(TAG, "requestPermissionLauncher: isGranted: $isGranted")
                if (isGranted) {
                    backgroundLocationPermissionCallback()
                } else {
                    // Each denial leads to the explanation and another request, repeating for as
                    // long as the user keeps refusing.
                    showMessageForFloatingPermission(prompt) {
                        requestPermission(backgroundLocationPermissionCallback)
                    }
                }
            }
    /**
     * Defaults to a no-op, so a result arriving before any requestPermission call does nothing.
     */
    var backgroundLocationPermissionCallback: () -> Unit = {}

    /**
     * Read only inside callbacks that run after construction, so declaring it below the launcher
     * is fine.
     */
    private val prompt = "Background location is required to be able to " +
            "accept rides near you."

    fun checkBackgroundLocationPermission(callback: () -> Unit) {
        // Below API 29 the callback runs immediately without any permission check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Lower version
            callback()
            return
        }

        when {
            // An existing grant is checked first, so neither the explanation nor the request
            // appears when access is already given.
            ContextCompat.checkSelfPermission(
                activity,
                permission
            ) == PackageManager.PERMISSION_GRANTED -> {
                callback()
            }
            // Should we show an explanation?
            ActivityCompat.shouldShowRequestPermissionRationale(
                activity, permission
            ) -> {
                // The request happens only from the explanation's continuation, after the user has
                // seen the prompt.
                showMessageForFloatingPermission(prompt) {
                    requestPermission(callback)
                }
            }
            else -> {
                requestPermission(callback)
            }
        }
    }

    private val permission: String
        get() = Manifest.permission.ACCESS_BACKGROUND_LOCATION

    @RequiresApi(Build.VERSION_CODES.Q)
    fun requestPermission(callback: () -> Unit) {
        Log.i(TAG, "requestPermission")
        // Stored before launching so the result handler calls this caller's callback; a second
        // request before the first result replaces it.
        backgroundLocationPermissionCallback = callback
        // Below API 29 only the callback is stored and nothing is launched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            requestPermissionLauncher.launch(permission)
        }
    }
}
