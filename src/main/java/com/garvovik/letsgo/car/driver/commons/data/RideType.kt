/*
 * Lists the two ride kinds, twoPointRide and openRide, held in RideDs.rideType.
 */
package com.garvovik.letsgo.car.driver.commons.data

enum class RideType {
    twoPointRide, openRide
}
