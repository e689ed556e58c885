/*
 * Declares the ride notification channel: its fixed id, an importance that depends on the API
 * level, and a custom sound from raw resources.
 */
package com.garvovik.letsgo.car.driver.ui.map.service

import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import com.garvovik.letsgo.car.driver.R

object RidesNotificationChannel : AbstractNotificationChannel(
    R.string.rides_notification_channel,
    R.string.rides_notification_channel_desc) {


    override val channelId: String = "RIDES_CHANNEL_ID"

    /**
     * From API 26 a channel importance is used; older versions get NotificationCompat's default
     * priority instead.
     */
    override val importance =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager.IMPORTANCE_HIGH
        } else NotificationCompat.PRIORITY_DEFAULT

    /**
     * Builds an android.resource URI from the package name and the raw resource id.
     */
    override fun getSoundUri(context: Context) =
        Uri.parse("android.resource://" + context.packageName + "/" + R.raw.rides_notification)


}
