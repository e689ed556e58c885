/*
 * Re-arms the location alarm after the device boots, but only if the driver is logged in and has
 * an active car type.
 */
package com.garvovik.letsgo.car.driver.ui.map.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.garvovik.letsgo.car.driver.commons.PersistenceManagerImplementation
import com.garvovik.letsgo.car.driver.commons.dto.isInactive
import com.garvovik.letsgo.car.driver.ui.map.persistence.DriverPersistenceManagerImp

class AutoStart : BroadcastReceiver(){
    private val alarm = Alarm()
    override fun onReceive(context: Context, intent: Intent) {
        val persistence = PersistenceManagerImplementation()
        val driverPersistence = DriverPersistenceManagerImp(context)
        // Other broadcast actions are ignored. An unset or unreadable car type reads as inactive,
        // so a driver with no saved type is not restarted.
        if (intent.action == Intent.ACTION_BOOT_COMPLETED
            && persistence.isLoggedIn && !driverPersistence.currentCarType.isInactive()) {
            alarm.setAlarm(context)
        }
    }
}
