/*
 * Starts and stops periodic location sending through one Alarm instance. Starting stores the car
 * type, then calls cancelAlarm before setAlarm; stopping only calls cancelAlarm.
 */
package com.garvovik.letsgo.car.driver.ui.map

import android.content.Context
import com.garvovik.letsgo.car.driver.commons.dto.CarTypeDto
import com.garvovik.letsgo.car.driver.ui.map.service.Alarm

class LocationUpdateServiceConnection(
    val context: Context
) {

    private var carTypeDto: CarTypeDto? = null
    private var alarm: Alarm = Alarm()

    fun startSendingLocationPeriodically(carTypeDto: CarTypeDto) {
        this.carTypeDto = carTypeDto
        alarm.cancelAlarm(context)
        alarm.setAlarm(context)
    }

    fun stopSendingLocation() {
        alarm.cancelAlarm(context)
    }
}
