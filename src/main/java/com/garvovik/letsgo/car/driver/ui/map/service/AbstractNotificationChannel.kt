/*
 * Base for the app's notification channels. Subclasses supply an id and an importance, and may add
 * a sound. setup turns these into an Android channel and registers it on API 26 and above. The
 * name and description are string resource ids, resolved with the given context only when setup
 * runs.
 */
package com.garvovik.letsgo.car.driver.ui.map.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.util.Log

abstract class AbstractNotificationChannel(private val nameStringId: Int, private val descriptionStringId: Int){
    abstract val channelId: String
    abstract val importance: Int

    /**
     * Null leaves the channel on the system sound and skips the lights and vibration set in setup.
     */
    open fun getSoundUri(context: Context): Uri? = null

    fun setup(context: Context){
        // Below API 26 channels do not exist, so setup does nothing there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            val name = context.getString(nameStringId)
            val descriptionText = context.getString(descriptionStringId)

            val mChannel = NotificationChannel(channelId, name, importance)
            mChannel.description = descriptionText
            // Lights and vibration are turned on only together with a custom sound; a channel
            // without one gets neither.
            getSoundUri(context)?.let {
                val audioAttributes = AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()
                mChannel.setSound(it, audioAttributes)
                Log.e("Channels", "Setting sound uri")
                mChannel.lightColor = Color.BLUE
                mChannel.enableLights(true)
                mChannel.enableVibration(true)
            }

            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.

            val notificationManager =
                context.getSystemService(NotificationManager::class.java)
            // If the manager service is null, the channel is skipped without error.
            notificationManager?.createNotificationChannel(mChannel)
        }
    }

}
