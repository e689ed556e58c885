/*
 * Wraps a ride with its request time, an immediacy flag, an optional discount and a search radius
 * defaulting to 0.0.
 */
package com.garvovik.letsgo.car.driver.commons.data

import java.util.Date

class IncomingRequestDs(val rideDs: RideDs, val requestTime: Date, val isNow: Boolean, val discount: Int?, val searchRadius: Double = 0.0)
