/*
 * Keeps the location alarm scheduled from a sticky service: each start re-arms Alarm, and
 * START_STICKY asks the system to recreate the service after it is killed.
 */
package com.garvovik.letsgo.car.driver.ui.map.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

class AlarmService: Service() {
    internal var alarm = Alarm()
    override fun onCreate() {
        super.onCreate()
    }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        alarm.setAlarm(this)
        return Service.START_STICKY
    }

    /**
     * The older start callback re-arms the alarm the same way.
     */
    override fun onStart(intent: Intent, startId: Int) {
        alarm.setAlarm(this)
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }
}
