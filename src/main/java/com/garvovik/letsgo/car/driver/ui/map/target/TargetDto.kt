/*
 * Holds one driver target: its profile group, length in minutes, ride count, optional amount and
 * budget, time window and messages.
 */
package com.garvovik.letsgo.car.driver.ui.map.target

data class TargetDto(
    val id: Long?,
    val driverProfileGroupId: Int,
    val periodInMinutes: Int,
    val amount: Double?,
    val budget: Double?,
    val noOfRides: Int,
    val starTime: DateTimeDto,
    val endTime: DateTimeDto,
    val isAmountHidden: Boolean,
    val messages: MessagesDto
)
