/*
 * Holds one driver's progress on a target: the ride count, an optional prize and whether it has
 * been claimed.
 */
package com.garvovik.letsgo.car.driver.ui.map.target

data class DriverTargetDto(
    val id: Long?,
    val targetId: Long,
    val driverId: Long,
    val ridesCount: Int,
    val prizeAmount: Double?,
    val isClaimed: Boolean
)
