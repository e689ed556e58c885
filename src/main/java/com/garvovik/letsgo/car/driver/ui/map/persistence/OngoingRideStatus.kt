/*
 * Whether the driver has a ride in progress; noRide is the stored default.
 */
package com.garvovik.letsgo.car.driver.ui.map.persistence

enum class OngoingRideStatus { noRide, ongoing }
