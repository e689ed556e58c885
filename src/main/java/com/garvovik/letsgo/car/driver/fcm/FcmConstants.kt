/*
 * Fixed string codes for push messaging, one per named event, plus the topic name used for
 * drivers.
 */
package com.garvovik.letsgo.car.driver.fcm

object FcmConstants {

    const val NEW_REQUEST = "0"
    const val PASSENGER_CANCELLED = "1"
    const val OPEN_RIDE_DEST_CHANGED = "4"
    const val OPEN_RIDE_PRICE = "5"
    const val SET_ACTIVE = "6"
    const val BASE_URL_CHANGED = "10"
    const val LOGOUT = "11"
    const val BROADCAST_MESSAGE = "20"

    val DRIVERS_TOPIC = "drivers"
}
