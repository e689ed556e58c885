/*
 * Handles the network and persistence side of an incoming ride request for NewRequestPresenter.
 * Server calls go through ServerCaller with this object passed as the NetworkInteractor. Results
 * come back through callbacks: a rejection reaches onRideRejected and a balance update reaches
 * onRideBalanceUpdated, and each forwards to the presenter. Accepting a ride writes it into the
 * shared DriverPersistenceManager as the ongoing ride, and a later balance update clears it again.
 */
package com.garvovik.letsgo.car.driver.ui.request

import com.google.android.gms.maps.model.LatLng
import com.garvovik.letsgo.car.driver.commons.ServerCaller
import com.garvovik.letsgo.car.driver.commons.data.RideDs
import com.garvovik.letsgo.car.driver.commons.data.RideStatus
import com.garvovik.letsgo.car.driver.commons.dto.RequestLogDto
import com.garvovik.letsgo.car.driver.fcm.getFcmToken
import com.garvovik.letsgo.car.driver.network.NetworkInteractor
import com.garvovik.letsgo.car.driver.ui.map.DeviceLocationManager
import com.garvovik.letsgo.car.driver.ui.map.RideBalanceUpdateCallback
import com.garvovik.letsgo.car.driver.ui.map.persistence.DriverPersistenceManager
import com.garvovik.letsgo.car.driver.ui.map.persistence.OngoingRideStatus
import com.garvovik.letsgo.car.driver.ui.map.updateride.CompleteRideDetails

class NewRequestInteractor(override val presenter: NewRequestPresenter, val serverCaller: ServerCaller,
                           val driverPersistenceManager: DriverPersistenceManager,
                           private val locationManager: DeviceLocationManager) : NetworkInteractor, RideBalanceUpdateCallback {
    fun remoteLog(message: String) {
        serverCaller.log(message)
    }

    fun logRideDisplayed(ride: RideDs) {
        try {
            // A ride without an id is skipped quietly. Any exception from logging is caught and
            // printed, so showing the request is never interrupted.
            val rideId = ride.id ?: return
            serverCaller.logRequest(RequestLogDto.RequestDto(rideId, RequestLogDto.RequestLogStatus.Displayed))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun onRideAccepted(ride: RideDs, discount: Int) {
        // This changes the caller's ride object itself before it is stored as ongoing.
        ride.status = RideStatus.accepted
        driverPersistenceManager.ongoingRide = ride
        driverPersistenceManager.discount = discount
        driverPersistenceManager.ongoingRideStatus = OngoingRideStatus.ongoing

    }

    fun rejectRide(rideId: Long) {
        serverCaller.rejectRide(rideId, ::onRideRejected, this)
    }

    fun onRideRejected() {
        presenter.onRideRejected()
    }

    fun sendPaymentAndClearRide(payment: Double, rideId: Long?) {
        // A null rideId returns before any server call is made. This object is passed both as the
        // balance callback and as the network interactor.
        serverCaller.updateRideBalance(CompleteRideDetails(
                rideId ?: return,
                payment), RideStatus.completed, this, this)
    }

    override fun onRideBalanceUpdated(newStatus: RideStatus, price: Int) {
        // Clears the ongoing ride, resets the discount to 0 and empties the route options, undoing
        // the state written in onRideAccepted.
        driverPersistenceManager.ongoingRide = null
        driverPersistenceManager.discount = 0
        driverPersistenceManager.ongoingRideRouteOptions = null to null
        presenter.onRideBalanceUpdated()
    }

    fun clearRequest() {
        driverPersistenceManager.incomingRequest = null
    }

    fun sendActive() {
        locationManager.getLocation {
            // The first argument is always false here. With no location fix, 0,0 is sent, and
            // requestId falls back to -1 when there is no ongoing ride or it has no id. Success
            // needs no handling.
            serverCaller.setActive(false, getFcmToken(), it ?: LatLng(0.0, 0.0),
                    carTypeId = driverPersistenceManager.currentCarType.id,
                    requestId = (driverPersistenceManager.ongoingRide?.id ?: -1),
                    successCallBack = {

                    }, networkInteractor = this)
        }

    }

}
