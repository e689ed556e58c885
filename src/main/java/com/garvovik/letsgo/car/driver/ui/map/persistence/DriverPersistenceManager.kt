/*
 * Declares the driver-side state kept between screens and restarts: who the driver is, the chosen
 * car type, the current ride with its status and two route lines, a pending incoming request and a
 * discount.
 */
package com.garvovik.letsgo.car.driver.ui.map.persistence

import com.google.android.gms.maps.model.PolylineOptions
import com.garvovik.letsgo.car.driver.commons.data.IncomingRequestDs
import com.garvovik.letsgo.car.driver.commons.data.RideDs
import com.garvovik.letsgo.car.driver.commons.driver.DriverDto
import com.garvovik.letsgo.car.driver.commons.dto.CarTypeDto

interface DriverPersistenceManager {
    var identity: DriverDto?
    var currentCarType: CarTypeDto
    var ongoingRide: RideDs?
    var ongoingRideStatus: OngoingRideStatus
    /**
     * Either route line may be absent on its own; both null means no route is stored.
     */
    var ongoingRideRouteOptions: Pair<PolylineOptions?, PolylineOptions?>
    var incomingRequest: IncomingRequestDs?
    var discount: Int
}
