/*
 * Holds a driver's name, balance, license and note as one read-only value.
 */
package com.garvovik.letsgo.car.driver.ui.dashboard

data class DriverPaymentInfo(
    val driverName: String,
    val balance: Double,
    val license: String,
    val note: String
)
