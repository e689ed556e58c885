/*
 * Runs the screen where a driver answers an incoming ride request and settles payment for an
 * earlier completed ride. The presenter keeps a UiState whose every assignment is pushed to the
 * view through an observable delegate, so changing state is how the screen updates. Accept and
 * reject hand makeNetworkCall lambdas that set a waiting state, restore pending, report a
 * connection error, and call the server off the main thread before switching to Main to apply the
 * result. onViewReady must run first because it sets ride, and interactor must be assigned before
 * any method uses it.
 */
package com.garvovik.letsgo.car.driver.ui.request

import com.google.android.gms.maps.model.LatLng
import com.garvovik.letsgo.car.driver.commons.Constants
import com.garvovik.letsgo.car.driver.commons.ServerCaller
import com.garvovik.letsgo.car.driver.commons.data.RideDs
import com.garvovik.letsgo.car.driver.commons.data.RideStatus
import com.garvovik.letsgo.car.driver.commons.makeNetworkCall
import com.garvovik.letsgo.car.driver.network.NetworkPresenter
import com.garvovik.letsgo.car.driver.ui.map.DeviceLocationManager
import com.garvovik.letsgo.car.driver.ui.map.persistence.DriverPersistenceManagerImp
import com.garvovik.letsgo.car.driver.ui.request.NewRequestPresenter.UiState.*
import kotlin.properties.Delegates
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NewRequestPresenter(
    private val view: NewRequestActivity,
    private val locationManager: DeviceLocationManager,
    private val driverPersistence: DriverPersistenceManagerImp
) : NetworkPresenter(view) {
    /**
     * Set only in onViewReady, so reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var ride: RideDs
    lateinit var interactor: NewRequestInteractor

    fun remoteLog(message: String) {
        interactor.remoteLog(message)
    }

    /**
     * Polls the device location once per second until checkLocation stops it or the view is
     * destroyed.
     */
    private val locationTimer = PeriodicTimer({
        checkLocation()
    }, 1000)

    /**
     * Stored in onViewReady and handed to the interactor when the server accepts the ride.
     */
    private var discount: Int = 0

    fun onViewReady(ride: RideDs, now: Boolean, discount: Int) {
        this.ride = ride
        this.discount = discount
        view.loadRideData(ride, now, discount)
        view.keepScreenOn()

        locationTimer.start()
        // Runs on every view start, so a completed ride that is still stored brings up the payment
        // dialog again.
        checkPreviousRidePayment()
    }

    fun onViewDestroyed() {
        locationTimer.stop()
    }

    fun checkPreviousRidePayment() {
        // A missing stored ride, or any status other than completed, does nothing.
        if (driverPersistence.ongoingRide?.status == RideStatus.completed) {
            // Without a stored price no dialog is shown, and the interactor is told the balance
            // was updated with 0.
            val fare = driverPersistence.ongoingRide?.price ?: run {
                interactor.onRideBalanceUpdated(RideStatus.completed, 0)
                return
            }
            val discount = driverPersistence.discount
            view.showRidePaymentDialog(
                fare,
                discount,
                driverPersistence.ongoingRide?.currencyName ?: Constants.BASE_CURRENCY
            )
        }
    }

    fun driverAccepted() {
        // The request is cleared before the state check, so it is cleared even on a repeat tap
        // while a call is running.
        interactor.clearRequest()
        // Only pending allows a call, which blocks a second accept or reject while one is in
        // flight.
        if (uiState != pending) return

        makeNetworkCall({
            uiState = waitingForAccepting
            view.showProgressDialog()
        }, {
            uiState = pending
            view.dismissProgressDialog()
        }, {
            view.onConnectionError()
        }, backgroundWork = {
            val serverCaller = ServerCaller()
            val id = ride.id ?: return@makeNetworkCall
            val response = serverCaller.acceptRide(id)
            withContext(Dispatchers.Main) {
                when (response.status) {
                    DriverAcceptRide.ACCEPTED_SUCCESSFULLY -> {
                        interactor.onRideAccepted(ride, discount)
                        onRideAccepted()
                    }
                    else -> {
                        onRideCannotBeAccepted()
                    }
                }
            }
        })
    }

    fun driverRejected() {
        interactor.clearRequest()
        if (uiState != pending) return

        makeNetworkCall({
            uiState = waitingForRejecting
            view.showProgressDialog()
        }, {
            uiState = pending
            view.dismissProgressDialog()
        }, {
            view.onConnectionError()
        }, backgroundWork = {
            val serverCaller = ServerCaller()
            val id = ride.id ?: return@makeNetworkCall
            serverCaller.rejectRide(id)
            withContext(Dispatchers.Main) {
                // The reject response is not inspected, so any call that returns marks the ride
                // rejected.
                onRideRejected()
            }
        })
    }

    fun onTimerTick(units: Int) {
        if (uiState != pending) return

        view.setProgressBar(units)
    }

    fun onTimerFinish() {
        interactor.clearRequest()
        if (uiState != pending) return

        // Expiry only counts while pending, so a running accept or reject is not overridden.
        uiState = timedOut
    }

    fun onRideAccepted() {
        uiState = accepted
    }

    fun onRideRejected() {
        uiState = rejected
    }

    fun postPayment(payment: Double) {
        val currencyName = driverPersistence.ongoingRide?.currencyName ?: Constants.BASE_CURRENCY
        // With fare 100, a payment of 120 passes both checks and leaves a tip of 20, while a
        // payment of 160 fails because 160 - 50 = 110 > 100.
        val rideFare = driverPersistence.ongoingRide?.price?.toDouble() ?: 10000.0

        if (payment < rideFare) {
            view.showPaymentLessThanRequiredPrice()
            return
        }
        // The payment may exceed the fare by at most 50
        if (payment - 50 > driverPersistence.ongoingRide?.price?.toDouble() ?: 0.0) {
            view.showPayment50SdgGreaterThanRequiredPrice(currencyName)
            return
        }

        val tip = payment - (driverPersistence.ongoingRide?.price ?: 10000)

        // An exact payment is sent at once; otherwise the driver confirms the tip, shown truncated
        // by toInt.
        if (tip == 0.0) {
            sendPaymentAndClearRide(payment)
        } else {
            view.confirmPayment(tip.toInt(), currencyName) {
                sendPaymentAndClearRide(payment)
            }
        }
    }

    private fun sendPaymentAndClearRide(payment: Double) {
        view.showProgressDialog()
        // The progress dialog stays up until onRideBalanceUpdated or an error callback dismisses
        // it.
        interactor.sendPaymentAndClearRide(payment, driverPersistence.ongoingRide?.id)
    }

    fun onRideCannotBeAccepted() {
        view.showRideCannotBeAcceptedDialog()
    }

    override fun unknownError() {
        view.onUnknownErrorOccurred()
        view.dismissProgressDialog()

        // Offers the payment dialog again so an unsent payment can be retried.
        checkPreviousRidePayment()
    }

    override fun onConnectionError() {
        view.onConnectionError()
        view.dismissProgressDialog()

        checkPreviousRidePayment()
    }

    fun onRideBalanceUpdated() {
        view.dismissProgressDialog()
    }

    fun onError() {
        // Returning to pending re-enables accept, reject and timer expiry.
        uiState = pending
    }

    /**
     * The callback runs on each assignment, even to the same value, but not for the initial
     * pending.
     */
    private var uiState: UiState by Delegates.observable(pending) { _, _, newValue ->
        when (newValue) {
            pending -> view.setRidePending()
            waitingForAccepting -> view.setWaitingForAccepting()
            waitingForRejecting -> view.setWaitingForRejecting()
            accepted -> view.setRideAccepted()
            rejected -> view.setRideRejected()
            timedOut -> view.setRideTimedOut()
        }
    }

    private fun checkLocation() {
        locationManager.getLocation {
            if (it != null) {
                // The location is polled every 1000 ms until the first non-null fix, or until the
                // screen is destroyed. Stopping then shows the pickup distance only once.
                locationTimer.stop()
                view.showDistance(
                    LatLng(ride.pickupLat, ride.pickupLng),
                    it
                )
            }
        }
    }

    /**
     * pending is the only state in which accept, reject, timer ticks and expiry take effect.
     */
    enum class UiState {
        pending,
        waitingForAccepting,
        waitingForRejecting,
        accepted,
        rejected,
        timedOut
    }

    fun sendActive() {
        interactor.sendActive()
    }
}
