/*
 * Sits between the map presenter and the server, persistence and location services for the
 * driver's map screen. Ride, car type, discount and route state live in DriverPersistenceManager,
 * and the delegated properties below read and write it directly. Server requests go through
 * ServerCaller with this object passed as the network interactor, and results come back through
 * the on... methods. Those methods update the persisted ride and then notify the presenter.
 */
package com.garvovik.letsgo.car.driver.ui.map

import com.google.android.gms.maps.model.PolylineOptions
import com.garvovik.letsgo.car.driver.commons.PersistenceManager
import com.garvovik.letsgo.car.driver.commons.ServerCaller
import com.garvovik.letsgo.car.driver.commons.data.RideStatus
import com.garvovik.letsgo.car.driver.commons.data.RideType
import com.garvovik.letsgo.car.driver.commons.driver.DriverDto
import com.garvovik.letsgo.car.driver.commons.dto.CarTypeDto
import com.garvovik.letsgo.car.driver.fcm.getFcmToken
import com.garvovik.letsgo.car.driver.network.BasicResponse
import com.garvovik.letsgo.car.driver.network.NetworkInteractor
import com.garvovik.letsgo.car.driver.ui.map.balance.BalanceResponse
import com.garvovik.letsgo.car.driver.ui.map.persistence.DriverPersistenceManager
import com.garvovik.letsgo.car.driver.ui.map.persistence.OngoingRideStatus
import com.garvovik.letsgo.car.driver.ui.map.updateride.CompleteRideDetails
import com.garvovik.letsgo.car.driver.ui.map.updateride.StatusRequestDetails
import com.garvovik.letsgo.car.driver.ui.previous_rides.RidesListResponse

class MapsInteractor(override val presenter: MapsPresenter,
                     val driverPersistenceManager: DriverPersistenceManager,
                     val persistenceManager: PersistenceManager,
                     val serverCaller: ServerCaller,
                     val locationManager: DeviceLocationManager
) : NetworkInteractor, RideBalanceUpdateCallback {

    /**
     * Setters are private, so outside code changes these only through this class's methods. The
     * exception is logout, which writes driverPersistenceManager directly.
     */
    var currentCarType by driverPersistenceManager::currentCarType
        private set

    var ongoingRide by driverPersistenceManager::ongoingRide
        private set

    var discount by driverPersistenceManager::discount
        private set

    /**
     * This pair holds the current-to-pickup route first and the pickup-to-destination route
     * second. Both are null after clearOngoingRide.
     */
    var routePolylineOptions by driverPersistenceManager::ongoingRideRouteOptions
        private set


    /**
     * Returns false only when a stored identity explicitly has isEconomic == false. A missing
     * identity or a null flag counts as economic.
     */
    fun driverIsEconomic(): Boolean {
        val driverDto: DriverDto? = driverPersistenceManager.identity
        if (driverDto?.isEconomic == false) {
            return false
        }
        return true
    }

    /**
     * execute runs inside the location callback, and only when a location was obtained.
     */
    fun withLocationEnabled(execute: () -> Unit) {
        locationManager.getLocation { location ->
            if (location == null) {
                presenter.showLocationNotAvailable()
            } else {
                execute()
            }
        }
    }

    /**
     * The location error goes to the mapsPresenter argument, while a missing FCM token goes to the
     * presenter field. currentCarType changes only in the success callback. The request id is -1
     * when there is no ongoing ride.
     */
    fun setActive(carTypeDto: CarTypeDto, mapsPresenter: MapsPresenter, isManual: Boolean) {
        locationManager.getLocation { location ->
            if (location == null) {
                mapsPresenter.showLocationNotAvailable()
            } else {
                val fcmToken = getFcmToken()

                if (fcmToken == null) {
                    presenter.onConnectionError()
                } else {
                    serverCaller.setActive(
                            isManual, fcmToken, location, carTypeDto.id,
                            requestId = ongoingRide?.id ?: -1L,
                            successCallBack = { onStatusSetActive(carTypeDto) },
                            networkInteractor = this)
                }
            }
        }
    }

    fun onStatusSetActive(carTypeDto: CarTypeDto) {
        this.currentCarType = carTypeDto
        presenter.onStatusSetActive(carTypeDto)
    }

    /**
     * Clears the driver-specific state first, then the shared tokens and identity, then calls
     * deleteAll.
     */
    fun logout() {
        driverPersistenceManager.identity = null
        driverPersistenceManager.currentCarType = CarTypeDto.inactive
        driverPersistenceManager.ongoingRideStatus = OngoingRideStatus.noRide
        driverPersistenceManager.ongoingRide = null
        persistenceManager.accessToken = ""
        persistenceManager.refreshToken = ""
        persistenceManager.identity = null
        persistenceManager.isLoggedIn = false
        persistenceManager.deleteAll()
    }

    /**
     * Local state switches to inactive right after the request is sent, without waiting for a
     * reply, since the success callback is empty. Without an FCM token nothing changes and the
     * presenter gets a connection error.
     */
    fun disableActive(isManual: Boolean) {
        val fcmToken = getFcmToken()

        if (fcmToken == null) {
            presenter.onConnectionError()
        } else {
            serverCaller.disableActive(isManual, fcmToken, {},
                    networkInteractor = this)
            onStatusSetInactive()
        }
    }

    private fun onStatusSetInactive() {
        this.currentCarType = CarTypeDto.inactive
        presenter.onStatusSetInactive()
    }

    /**
     * Does nothing when no ride is ongoing. The status is sent as its enum name.
     */
    fun updateOngoingRideStatusTo(newStatus: RideStatus) {
        val details = StatusRequestDetails(ongoingRide?.id ?: return, newStatus.name)
        serverCaller.updateRideDetails(details, newStatus, this)
    }

    /**
     * Does nothing when no ride is ongoing. This object is passed twice because it is both a
     * NetworkInteractor and a RideBalanceUpdateCallback, and its onRideBalanceUpdated clears the
     * ride.
     */
    fun completeOngoingRide(payment: Double) {
        val details = CompleteRideDetails(ongoingRide?.id ?: return, payment)
        serverCaller.updateRideBalance(details, RideStatus.completed,
                this, this)
    }

    /**
     * Edits a copy of the ride, then assigns it back so the change goes through the delegated
     * setter. With no ongoing ride the copy is null and the presenter is still notified. Example:
     * completed plus openRide with price 350 stores 350, while any other ride type keeps its
     * stored price. A null phone leaves the old phone in place.
     */
    fun onRideStatusUpdated(newStatus: RideStatus, price: Int, passengerPhone: String?) {
        val newRide = ongoingRide?.copy()
        newRide?.status = newStatus
        if (newStatus == RideStatus.completed && ongoingRide?.rideType == RideType.openRide) {
            newRide?.price = price
        }
        if (passengerPhone != null) newRide?.passengerPhone = passengerPhone
        this.ongoingRide = newRide
        presenter.onRideStatusChangedTo(newStatus)
    }

    /**
     * Both arguments are ignored, and any balance update ends the ride locally.
     */
    override fun onRideBalanceUpdated(newStatus: RideStatus, price: Int) {
        clearOngoingRide()
    }

    fun clearOngoingRide() {
        this.ongoingRide = null
        this.discount = 0
        this.routePolylineOptions = null to null
        presenter.onOngoingRideCleared()
    }

    /**
     * With no ride id the ride is only cleared locally, and onRideCanceled is not called.
     */
    fun cancelRide(onRideCanceled: () -> Unit, reason: String) {
        val rideId = this.ongoingRide?.id
        if (rideId == null) {
            clearOngoingRide()
            return
        }
        serverCaller.cancelRide(reason, rideId, onRideCanceled, this)
    }

    fun onRideDestinationChanged() {
        presenter.showRideUiAndMarkersOnMap()
    }

    fun onPassengerCancelledRide() {
        presenter.onPassengerCancelledRide()
    }

    fun onOpenRidePriceChanged() {
        presenter.showRidePrice()
    }

    /**
     * Replaces only the second half of the pair and keeps the stored current-to-pickup route.
     */
    fun savePickupToDestRoutePolylineOptions(polylineOptions: PolylineOptions) {
        this.routePolylineOptions = routePolylineOptions.first to polylineOptions
    }

    /**
     * Replaces only the first half of the pair and keeps the stored pickup-to-destination route.
     */
    fun saveCurrentToPickupRoutePolylineOptions(polylineOptions: PolylineOptions) {
        this.routePolylineOptions = polylineOptions to routePolylineOptions.second
    }

    /**
     * Applies the same merge as onRideStatusUpdated and differs only in which presenter method it
     * calls.
     */
    fun onOutdatedRideStatus(newStatus: RideStatus, price: Int, passengerPhone: String?) {
        val newRide = ongoingRide?.copy()
        newRide?.status = newStatus
        if (newStatus == RideStatus.completed && ongoingRide?.rideType == RideType.openRide) {
            newRide?.price = price
        }
        if (passengerPhone != null) newRide?.passengerPhone = passengerPhone
        this.ongoingRide = newRide
        presenter.onOutdatedRideStatus(newStatus)
    }

    fun getDriverBalance(onBalanceLoaded: (BalanceResponse) -> Unit) {
        serverCaller.getDriverBalance(onBalanceLoaded, this)
    }


    /**
     * Any status other than BASIC_SUCCESS yields an empty list rather than an error.
     */
    suspend fun checkNumberOfIncomingRides(): ArrayList<RidesListResponse.RidesListDto> {
        val ridesListResponse: RidesListResponse = serverCaller.getOngoingRidesSynchronously()

        return if (ridesListResponse.status == BasicResponse.BASIC_SUCCESS) ridesListResponse.rideList else arrayListOf()
    }
}
