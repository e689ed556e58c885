/*
 * Pairs a target with the driver's record for it, plus an optional count.
 */
package com.garvovik.letsgo.car.driver.ui.map.target

data class ExtendedDriverTargetDto(
    val target: TargetDto,
    val driverTarget: DriverTargetDto,
    val driverTargetsCount: Int?
)
