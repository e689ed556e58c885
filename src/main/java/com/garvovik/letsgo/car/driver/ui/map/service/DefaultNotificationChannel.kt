/*
 * General channel with default importance and no custom sound.
 */
package com.garvovik.letsgo.car.driver.ui.map.service

import android.app.NotificationManager
import android.os.Build
import com.garvovik.letsgo.car.driver.R

object DefaultNotificationChannel: AbstractNotificationChannel(R.string.default_notification_channel, R.string.default_notification_channel_desc) {
    override val channelId: String = "DEFAULT_CHANNEL_ID"

    override val importance: Int
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager.IMPORTANCE_DEFAULT
        } else {
            NotificationManager.IMPORTANCE_NONE
        }
}
