/*
 * Carries a single point in time as a count of milliseconds.
 */
package com.garvovik.letsgo.car.driver.ui.map.target

class DateTimeDto(
    val milliSeconds: Long
)
