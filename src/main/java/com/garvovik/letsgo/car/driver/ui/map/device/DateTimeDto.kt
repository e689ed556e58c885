/*
 * Holds one point in time as milliseconds, compared against System.currentTimeMillis().
 */
package com.garvovik.letsgo.car.driver.ui.map.device

class DateTimeDto(val milliSeconds: Long)
