/*
 * Runs the driver-destination controls on the MapsActivity map screen. It shows or hides the
 * set-button and status layouts, passes user actions to DriverDestinationViewModel, and redraws
 * the controls from the view model's LiveData. onViewCreated must run first so the observers and
 * click listeners are attached. getDriverDestination then reveals the controls and asks for the
 * current state, and each FlagUiState picks the one visible layout and places or removes the
 * destination marker. Setting a destination opens DestinationSelectionActivity with the map camera
 * as Gson JSON, and onActivityResults hands its answer back to the view model.
 */
package com.garvovik.letsgo.car.driver.ui.map.destination

import android.app.ProgressDialog
import android.content.Intent
import android.widget.Button
import android.widget.LinearLayout
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.gson.Gson
import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.anko.AnkoInternals
import com.garvovik.letsgo.car.driver.anko.toast
import com.garvovik.letsgo.car.driver.commons.Global
import com.garvovik.letsgo.car.driver.commons.makeGone
import com.garvovik.letsgo.car.driver.commons.makeVisible
import com.garvovik.letsgo.car.driver.ui.map.GoogleMapManager
import com.garvovik.letsgo.car.driver.ui.map.MapsActivity

class DriverDestinationView(val activity: MapsActivity) {

    /**
     * The view model is built on first use, taking whatever Global.serverCaller holds at that
     * moment.
     */
    private val viewModel by lazy {
        DriverDestinationViewModel(Global.serverCaller)
    }

    /**
     * Starts true, so state updates that arrive before getDriverDestination are ignored by
     * onDriverDestinationStatusChanged.
     */
    private var isHidden = true

    private var progressDialog: ProgressDialog? = null
    /**
     * Only one destination marker is tracked; each Set state replaces it, and Clear and
     * hideControls remove it.
     */
    private var destinationMarker: Marker? = null

    fun getDriverDestination() {
        isHidden = false
        makeVisible(activity.findViewById<LinearLayout>(R.id.driverDestinationSetButtonRoot),
                activity.findViewById<LinearLayout>(R.id.driverDestinationStatusLayoutRoot))

        viewModel.getDriverDestination()
    }

    fun hideControls() {
        isHidden = true
        destinationMarker?.remove()
        makeGone(activity.findViewById<LinearLayout>(R.id.driverDestinationSetButtonRoot),
                activity.findViewById<LinearLayout>(R.id.driverDestinationStatusLayoutRoot))
    }


    private fun setupObservers() {
        viewModel.showError.observe(activity) {
            activity.toast(R.string.connection_error)
        }

        viewModel.isLoading.observe(activity) {
            // Both null and false dismiss the dialog.
            if (it == true) showProgressDialog() else dismissProgressDialog()
        }


        viewModel.getDestinationUiState.observe(activity) {
            onDriverDestinationStatusChanged(it)
        }
    }

    private fun onDriverDestinationStatusChanged(uiState: DriverDestinationViewModel.FlagUiState?) {
        if (uiState == null) {
            return
        }
        // A response that lands after hideControls returns here, so it cannot bring the hidden
        // layouts back.
        if (isHidden) {
            return
        }
        // All four state views are hidden first so that at most one shows for the new state;
        // Disabled leaves all of them hidden.
        makeGone(activity.findViewById<Button>(R.id.driverDestinationSetButton),
                activity.findViewById<LinearLayout>(R.id.driverDestinationSetLayout),
                activity.findViewById<LinearLayout>(R.id.driverDestinationErrorLayout),
                activity.findViewById<LinearLayout>(R.id.driverDestinationLoadingLayout))
        when (uiState) {
            DriverDestinationViewModel.FlagUiState.Getting -> {
                makeVisible(activity.findViewById<LinearLayout>(R.id.driverDestinationLoadingLayout))
            }
            DriverDestinationViewModel.FlagUiState.Set -> {
                makeVisible(activity.findViewById<LinearLayout>(R.id.driverDestinationSetLayout))
                destinationMarker?.remove()
                // With no dto the set layout still shows, but no marker is drawn and the camera
                // does not move.
                viewModel.dto?.let {
                    val latlng = LatLng(it.lat, it.lng)
                    destinationMarker = activity.mapManager.showMarker(latlng)
                    activity.mapManager.animateToLocation(latlng, 14f)
                }
            }
            DriverDestinationViewModel.FlagUiState.Clear -> {
                // Without flag details the method returns early, and the set button stays hidden
                // from the makeGone call above.
                val data = viewModel.flagDetails ?: return
                destinationMarker?.remove()
                val buttonLabelFormat = activity.resources.getString(R.string.driver_destination_button_set)
                // The percentage is turned into text and put into the placeholder of the
                // set-button label resource.
                val buttonLabel = String.format(buttonLabelFormat, data.percentage.toString())
                activity.findViewById<Button>(R.id.driverDestinationSetButton)?.text = buttonLabel
                makeVisible(activity.findViewById<Button>(R.id.driverDestinationSetButton))
            }
            DriverDestinationViewModel.FlagUiState.Error -> {
                makeVisible(activity.findViewById<LinearLayout>(R.id.driverDestinationErrorLayout))
            }
            DriverDestinationViewModel.FlagUiState.Disabled -> {
            }
        }
    }


    private fun setupClickListeners() {
        activity.findViewById<Button>(R.id.driverDestinationSetButton)
                .setOnClickListener {
                    startActivityForResults()
                }
        activity.findViewById<Button>(R.id.driverDestinationClearButton)
                .setOnClickListener {
                    viewModel.clearDriverDestination()
                }
        activity.findViewById<LinearLayout>(R.id.driverDestinationLoadingLayout)
                .setOnClickListener {
                    // Tapping the loading layout requests the destination again, which acts as a
                    // retry.
                    viewModel.getDriverDestination()
                }
    }

    fun onViewCreated() {
        setupObservers()
        setupClickListeners()
    }

    private fun startActivityForResults() {
        val defaultZoom = 12f
        // Falls back to zoom 12 when the map reports no zoom level.
        val zoom = activity.mapManager.getZoomLevel() ?: defaultZoom
        // If the map has no center, the last camera position is used; if that is also null, data
        // is null and Gson writes the string "null".
        val latlng = activity.mapManager.getCenter() ?: GoogleMapManager.lastCameraPosition
        val data = latlng?.let {
            DestinationSelectionActivity.LocationDestinationIntentDto(it.latitude, it.longitude,
                    zoom, viewModel.flagDetails?.noDestination ?: false)
        }
        val json = Gson().toJson(data)
        activity.startActivityForResult(AnkoInternals.createIntent(activity,
                DestinationSelectionActivity::class.java, arrayOf(DestinationSelectionActivity.LOCK_INTENT to json)
        ), DestinationSelectionActivity.INTENT_REQUEST_CODE)

    }

    fun onActivityResults(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == DestinationSelectionActivity.INTENT_REQUEST_CODE) {
            // A missing intent or extra counts as false, so a result without the flag takes the
            // cleared branch.
            val isSet = data?.getBooleanExtra(DestinationSelectionActivity.ACTIVITY_RESULT_IS_FLAG_ACTIVE, false)
                    ?: false
            if (isSet) {
                val json = data?.getStringExtra(DestinationSelectionActivity.ACTIVITY_RESULT_DTO)
                val dto = Gson().fromJson(json, DestinationSelectionActivity.ActivityResultDto::class.java)
                viewModel.onDriverDestinationSet(dto)
            } else {
                viewModel.onDriverDestinationCleared()
            }
        }
    }


    private fun showProgressDialog() {
        // Each loading signal creates a new dialog, and this field then refers to the latest one
        // only.
        progressDialog = ProgressDialog.show(activity, activity.getString(R.string.loading),
                activity.getString(R.string.loading))
        progressDialog?.apply {
            setCancelable(false)
            isIndeterminate = true
        }

    }


    private fun dismissProgressDialog() {
        // Dismisses only a dialog that is still showing; a null dialog is skipped.
        if (progressDialog?.isShowing == true) {
            progressDialog?.dismiss()
        }
    }
}
