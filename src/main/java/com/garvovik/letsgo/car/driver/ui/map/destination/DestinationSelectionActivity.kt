/*
 * Lets a driver pick a destination by panning a map under a fixed centre marker, or set a flag
 * with no point, and sends the choice back to the calling activity as its result. onCreate reads
 * an optional JSON extra that gives the starting camera and whether the point controls are shown.
 * It then registers the view model observers and loads the map asynchronously. When the map is
 * ready, the camera is placed, the controls are shown or hidden, and the buttons are wired to
 * setDriverDestination. The view model's loading and error values drive a progress dialog and a
 * toast. Its Set state returns RESULT_OK and finishes.
 */
package com.garvovik.letsgo.car.driver.ui.map.destination

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.app.ActivityCompat
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.anko.toast
import com.garvovik.letsgo.car.driver.commons.Global
import com.garvovik.letsgo.car.driver.commons.makeGone
import com.garvovik.letsgo.car.driver.commons.makeVisible
import com.garvovik.letsgo.car.driver.ui.map.LocationPermissionManager

class DestinationSelectionActivity : AppCompatActivity(), OnMapReadyCallback {

    private val permissionManager by lazy { LocationPermissionManager(this, layoutInflater, ::requestLocationPermission) }
    private val viewModel by lazy { DriverDestinationViewModel(Global.serverCaller) }
    /**
     * Stays null until onMapReady runs, so camera moves do nothing before then.
     */
    private var googleMap: GoogleMap? = null
    private var progressDialog: ProgressDialog? = null
    /**
     * Null when the caller passes no LOCK_INTENT extra; onMapReady then falls back to the default
     * centre, zoom 12 and visible point controls.
     */
    private var initialDestinationDto: LocationDestinationIntentDto? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_destination_selection)

        val locationDtoString = intent.getStringExtra(LOCK_INTENT)
        setupObservers()
        // Parsed with Gson into LocationDestinationIntentDto before the map is requested, so
        // onMapReady can rely on it.
        initialDestinationDto = locationDtoString?.let { Gson().fromJson(it, LocationDestinationIntentDto::class.java) }
        (supportFragmentManager.findFragmentById(R.id.promoLockMapFragment) as SupportMapFragment).getMapAsync(this)
    }

    private fun setupObservers() {
        viewModel.showError.observe(this) {
            // The emitted value is ignored, so every error shows the same connection error toast.
            toast(R.string.connection_error)
        }
        viewModel.isLoading.observe(this) {
            // Compared with true, so a null value also dismisses the dialog.
            if (it == true) {
                showProgressDialog()
            } else {
                dismissProgressDialog()
            }
        }
        viewModel.getDestinationUiState.observe(this) {
            onDestinationChanged(it)
        }
    }

    private fun onDestinationChanged(uiState: DriverDestinationViewModel.FlagUiState) {
        when (uiState) {
            DriverDestinationViewModel.FlagUiState.Set -> {
                // A flag set without a point (no dto) is returned as active with no location.
                Intent().apply {
                    putExtra(ACTIVITY_RESULT_IS_FLAG_ACTIVE, true)
                    // The dto is stored as JSON under ACTIVITY_RESULT_DTO, so the caller must
                    // parse it back with the same field names.
                    viewModel.dto?.let { putExtra(ACTIVITY_RESULT_DTO, Gson().toJson(it)) }
                    setResult(Activity.RESULT_OK, this)
                }
                finish()
            }
            else -> {
            }
        }
    }

    private fun setupClickListeners() {
        findViewById<AppCompatButton>(R.id.setLocationLockButton).setOnClickListener {
            // The camera target is the point at the map centre, under the centre marker view.
            val locationLatLng = googleMap?.cameraPosition?.target
            // With no map yet there is no target, so the screen closes as cancelled instead of
            // sending a request.
            if (locationLatLng == null) {
                setResult(Activity.RESULT_CANCELED)
                finish()
            } else {
                viewModel.setDriverDestination(
                        isActive = true,
                        latLng = locationLatLng
                )
            }
        }
        findViewById<AppCompatButton>(R.id.setFlagOnlyButton).setOnClickListener {
            // Sends an active flag with no coordinates.
            viewModel.setDriverDestination(isActive = true, latLng = null)
        }
    }

    override fun onMapReady(map: GoogleMap?) {
        // Stored first so that the lock button and moveCameraTo can use the map.
        googleMap = map
        // Showing the my-location layer needs location permission, so it is enabled only through
        // the permission manager. The built-in locate button stays off.
        permissionManager.withLocationPermission {
            map?.isMyLocationEnabled = true
            map?.uiSettings?.isMyLocationButtonEnabled = false
            map?.uiSettings?.isRotateGesturesEnabled = true
        }
        // For example, with no extra the camera opens at CENTER_LAT, CENTER_LNG and zoom 12.
        moveCameraTo(initialDestinationDto?.lat
                ?: CENTER_LAT, initialDestinationDto?.lng
                ?: CENTER_LNG, initialDestinationDto?.zoom ?: 12f
        )
        if (initialDestinationDto?.noDestination == true) {
            // When the caller says there is no destination, the text, the lock button and the
            // centre marker are hidden, leaving only the flag-only button.
            arrayOf<View>(
                    findViewById<TextView>(R.id.flagOrTextView),
                    findViewById<AppCompatButton>(R.id.setLocationLockButton),
                    findViewById<ImageView>(R.id.centerMarkerView)
            ).makeGone()
        } else {
            arrayOf<View>(
                    findViewById<TextView>(R.id.flagOrTextView),
                    findViewById<AppCompatButton>(R.id.setLocationLockButton),
                    findViewById<ImageView>(R.id.centerMarkerView)
            ).makeVisible()
        }
        // Listeners are wired only after googleMap has been assigned.
        setupClickListeners()
    }


    private fun requestLocationPermission(permissionsArray: Array<String>) {
        // The permission manager's request code is used, so the permission result can be matched
        // to this request.
        ActivityCompat.requestPermissions(
                this,
                permissionsArray,
                permissionManager.PERMISSION_REQUEST_LOCATION
        )
    }

    private fun moveCameraTo(latitude: Double, longitude: Double, zoom: Float) {
        googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), zoom))
    }

    private fun showProgressDialog() {
        progressDialog = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.loading))
                .apply {
                    // The dialog cannot be cancelled, so it stays up until isLoading turns off.
                    setCancelable(false)
                    isIndeterminate = true
                }
    }

    private fun dismissProgressDialog() {
        progressDialog?.let {
            // The isShowing check skips dialogs that are already closed.
            if (it.isShowing) {
                it.dismiss()
            }
        }
    }

    /**
     * The shape of the JSON read from LOCK_INTENT; property names must match the JSON keys for
     * Gson.
     */
    data class LocationDestinationIntentDto(
            val lat: Double,
            val lng: Double,
            val zoom: Float,
            val noDestination: Boolean
    )

    data class ActivityResultDto(val lat: Double, val lng: Double)

    companion object {
        const val INTENT_REQUEST_CODE = 43
        const val ACTIVITY_RESULT_IS_FLAG_ACTIVE = "ACTIVITY_RESULT_IS_FLAG_ACTIVE"
        const val ACTIVITY_RESULT_DTO = "ACTIVITY_RESULT_DTO"
        /**
         * Key of the incoming JSON extra that describes the initial camera.
         */
        const val LOCK_INTENT = "LOCK"
        /**
         * Default camera centre, used when no initial dto is given.
         */
        private const val CENTER_LAT = 18.0671579
        private const val CENTER_LNG = -16.0036887
    }
}
