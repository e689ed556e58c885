/*
 * Moves LocationUpdateService into and out of the foreground. startForeground builds an intent
 * that opens MapsActivity when tapped and fills the message with the car type's display name. It
 * builds a notification on the driver-active channel and passes it to the service under a fixed
 * id. stopForeground takes the service out of the foreground and removes that notification.
 */
package com.garvovik.letsgo.car.driver.ui.map.service

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.util.Log
import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.commons.dto.CarTypeDto
import com.garvovik.letsgo.car.driver.commons.dto.uiName
import com.garvovik.letsgo.car.driver.ui.map.MapsActivity

class DriverActiveNotificationManager(val service: LocationUpdateService) {
    companion object {
        /**
         * A fixed id means repeated startForeground calls replace the same notification instead of
         * adding new ones.
         */
        private const val DRIVER_ACTIVE_NOTIFICATION_ID = 1
    }

    fun startForeground(carTypeDto: CarTypeDto){
        Log.i("startForeground","role $carTypeDto")
        val notificationIntent = Intent(service, MapsActivity::class.java)
        val pendingIntent: PendingIntent
        // From API 23 the intent is marked immutable; newer API levels reject a PendingIntent that
        // does not state its mutability.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(
                service, 0, notificationIntent,
                PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            pendingIntent = PendingIntent.getActivity(
                service, 0, notificationIntent, 0
            )
        }

        val message = service.resources.getString(R.string.driver_active_notification_message)
        // Fills the resource's format placeholder with the car type's uiName.
        val formattedMessage = String.format(message, carTypeDto.uiName)
        val builder = getBuilder(formattedMessage, pendingIntent)

        // Before API 16 the builder exposes its result only through the notification getter.
        val notification = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            builder.notification
        else
            builder.build()
        // If the foreground start fails, the error is printed and the service goes on without
        // foreground state.
        try {
            // From API 29 the location type is passed, and the service must declare it in the
            // manifest.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                service.startForeground(
                    DRIVER_ACTIVE_NOTIFICATION_ID,
                    notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                )
            } else {
                service.startForeground(DRIVER_ACTIVE_NOTIFICATION_ID, notification)
            }
        } catch (ex: Throwable) { ex.printStackTrace() }
    }

    private fun getBuilder(formattedMessage: String, pendingIntent: PendingIntent): Notification.Builder {
        val builder = Notification.Builder(service)
            .setContentTitle(service.getText(R.string.driver_active_notification_title))
            .setContentText(formattedMessage)
            .setSmallIcon(R.drawable.car_logo_white)
            .setContentIntent(pendingIntent)
            .setTicker(service.getText(R.string.driver_active_ticker_text))
        // The channel id exists only from API 26; older versions post without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            builder.setChannelId(DriverActiveNotificationChannel.channelId)
        return builder
    }

    fun stopForeground(){
        // true also removes the notification.
        service.stopForeground(true)
    }
}
