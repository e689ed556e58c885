/*
 * Low-importance channel for the driver-active foreground notification, so that notification makes
 * no sound. Below API 26 the importance is unused, because setup creates nothing there.
 */
package com.garvovik.letsgo.car.driver.ui.map.service

import android.app.NotificationManager
import android.os.Build
import com.garvovik.letsgo.car.driver.R

object DriverActiveNotificationChannel: AbstractNotificationChannel(R.string.driver_active_notification_channel, R.string.driver_active_notification_channel_desc) {
    override val channelId: String = "DRIVER_ACTIVE_CHANNEL_ID"

    override val importance: Int
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager.IMPORTANCE_LOW
        } else {
            NotificationManager.IMPORTANCE_NONE
        }



}
