/*
 * Holds one latitude and longitude pair as a plain value holder.
 */
package com.garvovik.letsgo.car.driver.ui.map.destination

class DestinationDto(
    val lat: Double,
    val lng: Double
)
