/*
 * Presenter for the driver's map screen: it sits between a MapsActivity view and a MapsInteractor,
 * reading ride and car-type state from the interactor and turning it into view calls. Control
 * flows one way: the view reports clicks and lifecycle events here, this class asks the interactor
 * or its serverCaller to change state, and server results come back through callbacks or
 * makeNetworkCall blocks that switch to Dispatchers.Main before touching the view. Ride-related
 * screen layout goes through a lazily built UiState that shares the view, this presenter and the
 * interactor. setInteractor has to be called before any other method, since nearly all of them
 * read the lateinit interactor.
 */
package com.garvovik.letsgo.car.driver.ui.map

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolylineOptions
import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.commons.Constants
import com.garvovik.letsgo.car.driver.commons.makeNetworkCall
import com.garvovik.letsgo.car.driver.commons.data.RideDs
import com.garvovik.letsgo.car.driver.commons.data.RideStatus
import com.garvovik.letsgo.car.driver.commons.dto.CarTypeDto
import com.garvovik.letsgo.car.driver.commons.dto.isInactive
import com.garvovik.letsgo.car.driver.network.NetworkPresenter
import com.garvovik.letsgo.car.driver.network.dto.TerminatedByDriverConfig
import com.garvovik.letsgo.car.driver.ui.map.balance.BalanceDto

import java.util.Date

import kotlin.properties.Delegates

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MapsPresenter(val view: MapsActivity) : NetworkPresenter(view) {

    private lateinit var interactor: MapsInteractor

    /**
     * Built on first use with whatever interactor is set at that moment, so the first access must
     * come after setInteractor or it fails on the uninitialized lateinit.
     */
    private val uiState: UiState by lazy {
        UiState(view, this, interactor)
    }

    private fun getCurrentCarType(): CarTypeDto =
        interactor.currentCarType

    fun getOngoingRide(): RideDs? = interactor.ongoingRide

    fun getDiscount(): Int = interactor.discount

    fun getRoutePolylineOptionsPair(): Pair<PolylineOptions?, PolylineOptions?> =
        interactor.routePolylineOptions

    /**
     * With no ongoing ride, the driver's active state is restored non-manually from the current
     * car type and the map targets are shown; with a ride, the ride UI and markers are drawn, the
     * UI is set active and the primary button is shown instead.
     */
    fun onViewReady() {
        when {
            noOngoingRide() -> {
                if (getCurrentCarType().isInactive()) {
                    disableActive(isManual = false)
                } else {
                    setActive(getCurrentCarType(), isManual = false)
                }
                view.setPrimaryButtonVisibility(false)
                view.targetIndicators.showTargets()
            }
            else -> {
                showRideUiAndMarkersOnMap()
                onStatusSetActive(getCurrentCarType())
                view.setPrimaryButtonVisibility(true)
                view.targetIndicators.hideTargets()
            }
        }
    }

    /**
     * Only a fromNewRequest intent forces the ride info panel open; any other intent leaves the
     * current flag as it is.
     */
    fun onViewHasIntent(mapsIntent: MapsIntent) {
        if (mapsIntent == MapsIntent.fromNewRequest)
            uiStateShowingRideInfo = true
    }

    /**
     * A ride with no status is treated as unusable: it is cleared and nothing is drawn. The second
     * argument to setRideUi is true when the ride has no usable destination.
     */
    fun showRideUiAndMarkersOnMap() {
        val ongoingRideStatus = getOngoingRide()?.status ?: run {
            interactor.clearOngoingRide()
            return
        }
        uiState.setRideUi(ongoingRideStatus, getOngoingRideDestLatLng() == null)

        showMarkersOnMap()
    }

    private fun showMarkersOnMap() {
        // Markers and route are drawn only when there is a ride to take the pickup from; the
        // destination may be null.
        val pickupLatLng = getOngoingRide()?.let {
            LatLng(it.pickupLat, it.pickupLng)
        }

        val destLatLng = getOngoingRideDestLatLng()
        pickupLatLng?.let {
            view.showMarkersAndRoute(pickupLatLng, destLatLng, getRoutePolylineOptionsPair())
        }
    }

    /**
     * Both destination coordinates must be present for a LatLng to be built; if either is null the
     * result is null, which callers read as "no destination".
     */
    private fun getOngoingRideDestLatLng(): LatLng? {
        return getOngoingRide()?.destLat?.toDouble()?.let { lat ->
            getOngoingRide()?.destLng?.toDouble()?.let { lng ->
                LatLng(lat, lng)
            }
        }
    }

    /**
     * Returns the screen to the no-ride layout, choosing the active or inactive UI from the
     * current car type.
     */
    fun onOngoingRideCleared() {
        if (getCurrentCarType().isInactive())
            onStatusSetInactive()
        else
            onStatusSetActive(getCurrentCarType())

        view.setPrimaryButtonVisibility(false)
        view.targetIndicators.showTargets()
    }


    /**
     * The observer runs on every assignment, even when the value does not change, and not for the
     * initial true, so the panel is not shown by the default alone.
     */
    var uiStateShowingRideInfo: Boolean by Delegates.observable(true) { prop, old, new ->
        if (new) view.showRideInfo() else view.hideRideInfo()
    }

    fun updateOngoingRide() {
        // Holds when the ride time is less than 35 minutes (2,100,000 ms) from now, or already
        // past. A ride due in 40 minutes gives 2,400,000, so the "too early" message is shown; one
        // due in 10 minutes proceeds. A ride without a time also gets the message.
        val isRideTimeEarly =
            (getOngoingRide()?.time?.let { it.time - Date().time < 35 * 60 * 1000 } ?: false)
        if (!isRideTimeEarly) {
            view.showTimeIsEarlyForRide()
            return
        }
        // Without a ride or a next status nothing is sent; otherwise the button shows the
        // "setting" text while the status update is in progress.
        val status = getOngoingRide()?.status?.nextRideStatus() ?: return
        interactor.updateOngoingRideStatusTo(status)
        view.setPrimaryButtonState(view.getString(R.string.setting)) {

        }
    }

    fun updateRideBalance() {
        val currency = getOngoingRide()?.currencyName ?: Constants.BASE_CURRENCY
        // With a price of 200: 190 is rejected as too little, 260 is rejected because 210 exceeds
        // 200, 230 asks the driver to confirm 30, and exactly 200 is sent straight away. When the
        // price is missing, every amount ends in one of the two rejection messages (below 10000,
        // or more than 50 over 0).
        view.getPayment { mruCash: Double ->
            if (mruCash < (getOngoingRide()?.price?.toDouble() ?: 10000.0)) {
                view.showPaymentLessThanRequiredPrice()
                return@getPayment
            }

            if (mruCash - 50 > (getOngoingRide()?.price?.toDouble() ?: 0.0)) {
                view.showPayment50SdgGreaterThanRequiredPrice(currency)
                return@getPayment
            }
            val requiredPayment =
                mruCash - (getOngoingRide()?.price?.toDouble() ?: 10000.0)

            if (requiredPayment == 0.0)
                sendPaymentAndClearRide(mruCash)
            else
                view.confirmPayment(requiredPayment.toInt(), currency) {
                    sendPaymentAndClearRide(mruCash)
                }
        }
    }

    fun sendPaymentAndClearRide(payment: Double) {
        interactor.completeOngoingRide(payment)
        view.setPrimaryButtonVisibility(false)
    }

    fun noOngoingRide(): Boolean {
        return getOngoingRide() == null
    }

    /**
     * The UI is first put into the inactive state and changes only inside the location-enabled
     * block, where the interactor is given this presenter to report the result to.
     */
    fun setActive(carTypeDto: CarTypeDto, isManual: Boolean) {
        onStatusSetInactive()

        interactor.withLocationEnabled {
            interactor.setActive(carTypeDto, this, isManual)
            view.setPrimaryButtonState(view.getString(R.string.setting_active)) {}
        }
    }

    fun onStatusSetActive(carTypeDto: CarTypeDto) = uiState.setActive(carTypeDto)

    fun disableActive(isManual: Boolean) {
        interactor.disableActive(isManual)
    }

    fun onStatusSetInactive() = uiState.setInactive()

    fun showCarSelectionDialogOrSetActive() {
        println("showCarSelectionDialogOrSetActive")
        makeNetworkCall(
            before = {
                view.showProgressDialog(view.getString(R.string.loading))
            },
            after = { view.dismissProgressDialog() },
            onError = { view.onConnectionError() }) {
            // The optional car type decides whether the driver picks in a dialog or the main type
            // is activated straight away.
            val carTypeDto = interactor.serverCaller.getCarTypes()
            withContext(Dispatchers.Main) {
                // With an optional car type the driver chooses in a dialog; otherwise the main one
                // is used. This runs on Main because both touch the view.
                carTypeDto.optionalCarType?.let { view.showSelectionDialog(carTypeDto.mainCarType, it) }
                    ?: setActive(carTypeDto.mainCarType, isManual = true)
            }
        }
    }

    fun setInteractor(interactor: MapsInteractor) {
        this.interactor = interactor
    }

    /**
     * Sends the message to the server through the interactor's serverCaller.
     */
    fun remoteLog(message: String) {
        interactor.serverCaller.log(message)
    }

    /**
     * Transient UI is reset before the dialog so that no in-progress state stays on screen.
     */
    fun showLocationNotAvailable() {
        uiState.resetUiFromTransient()
        view.showLocationNotAvailableDialog()
    }

    fun logout() {
        interactor.logout()
        onStatusSetInactive()
        view.navigateToLoginActivity()
    }

    fun buttonViewRideInfoClicked() {
        uiStateShowingRideInfo = !uiStateShowingRideInfo
    }

    fun onRideStatusChangedTo(status: RideStatus) {
        uiState.setRideUi(status, getOngoingRideDestLatLng() == null)


    }

    /**
     * Both error paths undo transient UI first and then tell the view which kind of failure
     * happened.
     */
    override fun unknownError() {
        uiState.resetUiFromTransient()

        view.onUnknownErrorOccurred()
    }

    override fun onConnectionError() {
        uiState.resetUiFromTransient()

        view.onConnectionError()
    }

    /**
     * Calling is blocked while the ride is only accepted; a ride without a passenger phone does
     * nothing.
     */
    fun buttonViewCallPassengerClicked() {
        if (getOngoingRide()?.status == RideStatus.accepted) {
            view.showCannotCallPassengerBeforeOnTheWayDialog()
            return
        }

        val passengerPhone = getOngoingRide()?.passengerPhone ?: return
        view.callNumber(passengerPhone)
    }

    fun buttonViewCancelRide() {
        when {
            rideCannotBeCancelled() -> view.showRideCannotBeCancelledDialog()
            else -> {
                view.startCancellationProcess()
            }
        }
    }

    /**
     * Without an ongoing ride id no fees are requested and no confirmation is shown. The currency
     * falls back to the base currency when the ride has none.
     */
    fun getCancellationFees() {
        makeNetworkCall(
            before = {
                view.showProgressDialog(view.getString(R.string.loading))
            },
            after = { view.dismissProgressDialog() },
            onError = { view.onConnectionError() }) {
            val rideId = getOngoingRide()?.id?.toString() ?: return@makeNetworkCall
            val cancellationFees =
                interactor.serverCaller.getCancellationFees(rideId)
            val currency = getOngoingRide()?.currencyName ?: Constants.BASE_CURRENCY
            withContext(Dispatchers.Main) {
                view.showConfirmCancel(
                    cancellationFees.cancellationFees,
                    currency,
                    cancellationFees.terminatedByDriverConfig
                )
            }
        }
    }

    /**
     * The dialog's isTerminated flag picks the path: true goes through terminateRideWithReason and
     * its extra confirmation, false through a plain cancellation.
     */
    fun getReasonAndCancelRide(terminatedByDriverConfig: TerminatedByDriverConfig) {
        view.cancellationDialogManager.showDialog(
            isMandatory = true,
            terminatedByDriverConfig = terminatedByDriverConfig
        ) { cancellationReason, isTerminated ->
            when {
                isTerminated ->
                    terminateRideWithReason(cancellationReason)
                else ->
                    cancelRideWithReason(cancellationReason)
            }
        }
    }

    /**
     * The progress dialog stays up until onRideCancelled dismisses it and clears the ride.
     */
    private fun cancelRideWithReason(cancellationReason: String) {
        view.showProgressDialog(
            view.getString(R.string.cancel_ride),
            view.getString(R.string.canceling)
        )

        interactor.cancelRide(
            { onRideCancelled() },
            reason = cancellationReason,
        )
    }

    /**
     * A response status of 1 is treated as failure and leaves the ride in place; any other status
     * clears it. The progress dialog is dismissed in the after block.
     */
    private fun terminateRideWithReason(cancellationReason: String) {
        view.dialogManager.showConfirmTermination {
            view.showProgressDialog(
                view.getString(R.string.cancel_ride),
                view.getString(R.string.canceling)
            )

            makeNetworkCall(
                after = {
                    view.dismissProgressDialog()
                },
                onError = { view.onConnectionError() }) {
                val rideId = getOngoingRide()?.id?.toString() ?: return@makeNetworkCall
                val terminateRideResponseDto =
                    interactor.serverCaller.terminateRide(
                        rideId,
                        cancellationReason
                    )

                withContext(Dispatchers.Main) {
                    if (terminateRideResponseDto.status == 1)
                        view.onUnknownErrorOccurred()
                    else
                        interactor.clearOngoingRide()
                }
            }
        }
    }

    /**
     * Only accepted, onTheWay and arrivedAtPickup rides can be cancelled. With no ride the status
     * is null, which is not in the list, so this returns true.
     */
    private fun rideCannotBeCancelled(): Boolean =
        getOngoingRide()?.status !in listOf(
            RideStatus.accepted,
            RideStatus.onTheWay,
            RideStatus.arrivedAtPickup
        )

    fun onRideCancelled() {
        view.dismissProgressDialog()
        interactor.clearOngoingRide()
    }

    /**
     * The dialog is shown before the ride is cleared.
     */
    fun onPassengerCancelledRide() {
        view.showPassengerCancelledRideDialog()
        interactor.clearOngoingRide()
    }

    fun showRidePrice() {
        view.showRidePrice()
    }

    /**
     * Hiding is allowed when there is no ride or the ride is still accepted; any later status
     * shows a refusal instead.
     */
    fun hideCurrentRequest() {
        if (getOngoingRide() != null && getOngoingRide()?.status != RideStatus.accepted) {
            view.showRideCannotBeSetHidden()
            return
        }

        interactor.clearOngoingRide()
    }


    /**
     * The two route segments are stored separately and read back together as the pair from
     * getRoutePolylineOptionsPair.
     */
    fun savePickupToDestRoutePolylineOptions(polyLineOptions: PolylineOptions) {
        interactor.savePickupToDestRoutePolylineOptions(polyLineOptions)
    }

    fun saveCurrentToPickupRoutePolylineOptions(polyLineOptions: PolylineOptions) {
        interactor.saveCurrentToPickupRoutePolylineOptions(polyLineOptions)
    }

    /**
     * Redraws the ride UI for the status the server reports as latest, then tells the driver their
     * status was outdated.
     */
    fun onOutdatedRideStatus(latestStatus: RideStatus) {
        uiState.setRideUi(latestStatus, getOngoingRideDestLatLng() == null)

        view.showOutdatedRideStatus()
    }

    /**
     * Notes, like calling, are held back while the ride is only accepted.
     */
    fun showNotesClicked() {
        if (getOngoingRide()?.status == RideStatus.accepted)
            view.showNotesNotAvailableBeforeOnTheWayDialog()
        else
            view.showNotes()
    }

    /**
     * Passes on only the balanceDto part of the interactor's result.
     */
    fun getDriverBalance(onResult: (BalanceDto) -> Unit) {
        interactor.getDriverBalance {
            onResult.invoke(it.balanceDto)
        }
    }

    /**
     * The badge shows the size of the returned collection; an empty result hides it.
     */
    fun checkNumberOfIncomingRides() {
        makeNetworkCall {
            val numberOfRequests = interactor.checkNumberOfIncomingRides()
            withContext(Dispatchers.Main) {
                if (numberOfRequests.size > 0)
                    view.showIncomingRidesNotification(numberOfRequests.size)
                else
                    view.hideIncomingRidesNotification()
            }
        }
    }
}
