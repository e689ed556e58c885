/*
 * Drives the map screen between three modes (driver inactive, driver active and ride ongoing), and
 * applies a mode each time uiStateMapMain is assigned. The public setters first store the car
 * type, the destination flag or the ride status, and only then assign the mode, because the mode
 * handlers read those fields. Each handler calls the view to switch controls, location sending and
 * camera, and asks the presenter for the ongoing ride. When a ride is missing or its status has no
 * case, the handler asks the interactor to clear it.
 */
package com.garvovik.letsgo.car.driver.ui.map

import android.util.Log
import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.commons.data.RideStatus
import com.garvovik.letsgo.car.driver.commons.data.RideType
import com.garvovik.letsgo.car.driver.commons.dto.CarTypeDto
import com.garvovik.letsgo.car.driver.commons.dto.uiName
import kotlin.properties.Delegates

class UiState(
        val view: MapsActivity,
        val presenter: MapsPresenter,
        val interactor: MapsInteractor) {

    enum class UiStateMapMain {
        driverInactive, driverActive, rideOngoing
    }

    /**
     * Null until setActive or setInactive runs. setInactive stores CarTypeDto.inactive rather than
     * null, so a later active state still gets past the null check.
     */
    private var carTypeDto: CarTypeDto?= null
    private var noDest = false
    private var rideStatus = RideStatus.pending

    /**
     * The handler runs on every assignment, even when the new value equals the old one, so
     * reassigning the same mode redraws its UI.
     */
    var uiStateMapMain: UiStateMapMain by Delegates.observable(UiStateMapMain.driverInactive) { _, _, newValue ->
        setupMapMainUiState(newValue)
    }

    private fun setupMapMainUiState(uiStateMapMain: UiStateMapMain) {
        Log.e("Log", "setupMapMainUiState")
        when (uiStateMapMain) {
            UiStateMapMain.driverInactive -> setUiStateToInactive()
            UiStateMapMain.driverActive -> setUiStateToActive()
            UiStateMapMain.rideOngoing -> setUiStateToRide()
        }
    }

    /**
     * A missing car type shows the inactive UI but leaves uiStateMapMain as driverActive.
     */
    private fun setUiStateToActive(){
        if (carTypeDto == null){
            setUiStateToInactive()
            return
        }
        // While a ride is ongoing, only the switch is turned on, and the map, location sending and
        // destination are left as they are.
        if (presenter.noOngoingRide()) {
            carTypeDto!!.uiName
            view.setActiveSwitchState(true, view::showDisableActiveDialog)
            view.clearMap()
            view.hideRideActionsAndInfo()
            view.hideMapsSecondaryCameraControls()
            view.startSendingLocationPeriodically(carTypeDto!!)
            view.checkNumberOfIncomingRides()
            view.moveCameraToDriverLocation()
            view.getDriverDestination()
        } else {
            view.setActiveSwitchState(true, view::showDisableActiveDialog)
        }
    }

    private fun setUiStateToInactive() {
        view.setActiveSwitchState(false, view::showCarSelectionDialogOrSetActive)
        view.clearMap()
        view.hideRideActionsAndInfo()
        view.hideMapsSecondaryCameraControls()
        view.stopSendingLocation()
        view.checkNumberOfIncomingRides()
        view.moveCameraToDriverLocation()
        view.hideDriverDestination()
    }

    private fun setUiStateToRide() {
        val ride = presenter.getOngoingRide()
        // With no ride, the ride is cleared, which switches to the active or inactive state.
        if (ride == null){
            interactor.clearOngoingRide()
            return
        }

        view.showRideActionsAndInfo(ride)
        view.showMapsSecondaryCameraControls(noDest)
        // An accepted ride frames the pickup-to-destination route. Every later status shows the
        // navigate button and centres the camera on the driver instead.
        if (rideStatus == RideStatus.accepted) {
            view.hideNavigateButton()
            view.moveCameraToPickupToDestRoute()
        } else {
            view.showNavigateButton()
            view.moveCameraToDriverLocation()
        }
        // Location is sent with the second flag set to true only once a car type has been stored.
        if (carTypeDto != null)
            view.startSendingLocationPeriodically(carTypeDto!!, true)
        view.setDriverStatus(view.getString(rideStatus.toUiStringId()))
        view.hideIncomingRidesNotification()
        view.showBookingKey(presenter.getOngoingRide()?.bookingKey)
        view.hideDriverDestination()
        view.targetIndicators.hideTargets()
        // Each status from accepted to arrivedAtDestination labels the primary button with the
        // next step and advances through presenter.updateOngoingRide. Completed switches the
        // button to updateRideBalance. Any other status, including the initial pending, clears the
        // ride.
        when (rideStatus) {
            RideStatus.accepted -> {
                view.setPrimaryButtonState(view.getString(R.string.set_on_the_way), presenter::updateOngoingRide)
            }
            RideStatus.onTheWay -> {
                view.setPrimaryButtonState(view.getString(R.string.set_arrived_at_pickup), presenter::updateOngoingRide)
            }
            RideStatus.arrivedAtPickup -> {
                view.setPrimaryButtonState(view.getString(R.string.set_passenger_on_board), presenter::updateOngoingRide)
            }
            RideStatus.passengerOnBoard -> {
                view.setPrimaryButtonState(view.getString(R.string.set_arrived_at_destination), presenter::updateOngoingRide)
            }
            RideStatus.arrivedAtDestination -> {
                view.setPrimaryButtonState(view.getString(R.string.set_completed), presenter::updateOngoingRide)
            }
            RideStatus.completed -> {
                presenter.uiStateShowingRideInfo = true
                // The price is shown only for open rides.
                if (presenter.getOngoingRide()?.rideType == RideType.openRide)
                    view.showRidePrice()
                view.setPrimaryButtonState(view.getString(R.string.finish), presenter::updateRideBalance)
                view.showRideCompletedDialog()
            }
            else -> {
                interactor.clearOngoingRide()
            }
        }
    }

    /**
     * The car type is stored before the assignment, because the driverActive handler checks it.
     */
    fun setActive(carTypeDto: CarTypeDto) {
        this.carTypeDto = carTypeDto
        uiStateMapMain = UiStateMapMain.driverActive
    }

    fun setInactive() {
        carTypeDto = CarTypeDto.inactive
        uiStateMapMain = UiStateMapMain.driverInactive
    }

    /**
     * Status and noDest are stored before the mode changes, because setUiStateToRide reads both.
     */
    fun setRideUi(status: RideStatus, noDest: Boolean) {
        rideStatus = status
        this.noDest = noDest
        uiStateMapMain = UiStateMapMain.rideOngoing
    }

    /**
     * Reapplies the current mode by calling the handler directly, without going through an
     * assignment.
     */
    fun resetUiFromTransient() {
        setupMapMainUiState(uiStateMapMain)
    }
}
