/*
 * Reopens a pending incoming ride request when the map screen checks for one. It first clears the
 * incoming-request notification, then reads the stored request from the persistence manager. A
 * request more than 20 seconds old is dropped; otherwise the new-request screen starts with the
 * ride serialized as JSON, plus its discount and is_now flag.
 */
package com.garvovik.letsgo.car.driver.ui.map.incomingrequest

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.google.gson.Gson
import com.garvovik.letsgo.car.driver.anko.AnkoInternals
import com.garvovik.letsgo.car.driver.fcm.FcmService
import com.garvovik.letsgo.car.driver.ui.map.MapsActivity
import com.garvovik.letsgo.car.driver.ui.map.persistence.DriverPersistenceManager
import com.garvovik.letsgo.car.driver.ui.request.NewRequestActivity
import java.util.Date

class IncomingRequestPresenter(private val activity: MapsActivity, private val driverPersistenceManager: DriverPersistenceManager) {
    fun checkIncomingRequest() {
        val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Cancelling first makes the notification disappear whether or not a request is still
        // pending.
        notificationManager.cancel(FcmService.NotificationsIds.INCOMING_REQUEST_ID)
        val incomingRequestDs = driverPersistenceManager.incomingRequest
        if (incomingRequestDs != null) {
            // Age in whole seconds from integer division; a request stored 25,400 ms ago gives 25,
            // which exceeds 20, so it is discarded.
            val timePassed = (Date().time - incomingRequestDs.requestTime.time) / 1000
            if (timePassed > 20) {
                // Clearing the stored request means later checks find nothing to reopen.
                driverPersistenceManager.incomingRequest = null
            } else {
                val launchNewRequestIntent = AnkoInternals.createIntent(
                    activity, NewRequestActivity::class.java, arrayOf(
                        "ride" to Gson().toJson(incomingRequestDs.rideDs),
                        "discount" to incomingRequestDs.discount,
                        "is_now" to incomingRequestDs.isNow
                    )
                )
                // REORDER_TO_FRONT brings an already running NewRequestActivity forward instead of
                // stacking another copy.
                launchNewRequestIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                activity.startActivity(launchNewRequestIntent)
            }
        }
    }
}
