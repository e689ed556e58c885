/*
 * Integer codes that tell a successful ride acceptance apart from a request that was already
 * accepted.
 */
package com.garvovik.letsgo.car.driver.ui.request

object DriverAcceptRide {
    const val ACCEPTED_SUCCESSFULLY = 0
    const val REQUEST_ALREADY_ACCEPTED = 1
}
