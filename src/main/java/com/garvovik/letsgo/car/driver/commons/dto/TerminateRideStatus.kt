/*
 * Names status code 1, which means the ride cannot be terminated.
 */
package com.garvovik.letsgo.car.driver.commons.dto

object TerminateRideStatus{
    const val RIDE_CANNOT_BE_TERMINATED = 1
}
