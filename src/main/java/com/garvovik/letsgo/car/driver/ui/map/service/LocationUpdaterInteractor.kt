/*
 * Sends the driver's current position to the server. Each sendLocation call asks
 * DeviceLocationManager for a location, then passes it to ServerCaller.setActive with the FCM
 * token, the persisted car type id and the ongoing ride id, and registers this object as the
 * interactor. remoteLog forwards text to the server log.
 */
package com.garvovik.letsgo.car.driver.ui.map.service

import com.google.android.gms.maps.model.LatLng
import com.garvovik.letsgo.car.driver.commons.ServerCaller
import com.garvovik.letsgo.car.driver.fcm.getFcmToken
import com.garvovik.letsgo.car.driver.network.NetworkInteractor
import com.garvovik.letsgo.car.driver.network.NetworkPresenter
import com.garvovik.letsgo.car.driver.ui.map.DeviceLocationManager
import com.garvovik.letsgo.car.driver.ui.map.persistence.DriverPersistenceManager

class LocationUpdaterInteractor(
    private val locationManager: DeviceLocationManager,
    private val serverCaller: ServerCaller,
    private val driverPersistence: DriverPersistenceManager
) : NetworkInteractor {

    override val presenter: NetworkPresenter? = null

    fun remoteLog(message: String) {
        serverCaller.log(message)
    }

    fun sendLocation() {
        // The server call runs inside the callback, so nothing is sent until a location result
        // arrives. A null location is sent as 0,0 and a missing ride as -1.
        locationManager.getLocation { location ->
            serverCaller.setActive(
                false,
                getFcmToken(), location
                    ?: LatLng(0.0, 0.0),
                driverPersistence.currentCarType.id,
                driverPersistence.ongoingRide?.id
                    ?: -1,
                ::onLocationSent,
                this
            )
        }
    }

    private fun onLocationSent() {

    }
}
