/*
 * Carries one driver device record to and from the server. Records built locally leave id null.
 */
package com.garvovik.letsgo.car.driver.ui.map.device

class DriverDeviceDto(
    val id: Long?,
    val driverId: Long,
    val deviceUuid: String,
    val model: String,
    val manufacturer: String,
    val currentOs: String,
    val appVersion: String,
    val lastUpdated: DateTimeDto,
)
