/*
 * Runs periodic location reporting. setAlarm schedules a repeating broadcast back to this receiver
 * once a minute and sends one report at once. onReceive starts LocationUpdateService with
 * start=true under a short wake lock. cancelAlarm removes the schedule and sends start=false to
 * the service. setAlarm and cancelAlarm build the same PendingIntent (this component, request code
 * 0), which is what lets cancel match the scheduled alarm.
 */
package com.garvovik.letsgo.car.driver.ui.map.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import com.garvovik.letsgo.car.driver.anko.AnkoInternals

class Alarm : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        val wakeLock = powerManager?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "carapp:alarm_wakelock")
        // The 30-second timeout frees the lock even if release below is never reached.
        wakeLock?.acquire(30_000)
        sendLocation(context)
        println("Repeating: Sending location")
        // The lock only spans the startService call, not the work the service then does.
        wakeLock?.release()
    }

    private fun sendLocation(context: Context) {
        // Any Throwable is printed and swallowed so a failed start cannot crash the receiver.
        try {
            context.startService(AnkoInternals.createIntent(context, LocationUpdateService::class.java, arrayOf("start" to true)))
        }catch (ex: Throwable) { ex.printStackTrace() }
    }

    fun setAlarm(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val i = Intent(context, Alarm::class.java)
        val pi  = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE)
        } else {
            PendingIntent.getBroadcast(context, 0, i, 0)
        }
        // The first run is now, then every 60 * 1000 = 60,000 ms; RTC_WAKEUP wakes the device, and
        // repeating alarms may be delayed by the system.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 60 * 1000, pi)
        sendLocation(context)
    }

    fun cancelAlarm(context: Context) {
        val intent = Intent(context, Alarm::class.java)
        val sender = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        } else {
            PendingIntent.getBroadcast(context, 0, intent, 0)
        }
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(sender)
        // Tells the service to stop with start=false once the alarm is gone.
        context.startService(AnkoInternals.createIntent(context, LocationUpdateService::class.java, arrayOf("start" to false)))
    }
}
