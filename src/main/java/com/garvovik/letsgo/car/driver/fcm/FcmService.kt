/*
 * Receives Firebase Cloud Messaging callbacks for the driver app. Data payloads are logged locally
 * and to the server, then handed to PushMessagesHandler, and a refreshed token is stored and sent
 * to the server. The private ride handlers read the open ride from DriverPersistenceManager and
 * compare its id with the message's request_id. They then write back an updated copy or clear the
 * ride, and post an EventBus event so open screens can react. Notifications come in two forms: a
 * full-screen alert on the rides channel under a fixed id, and plain tap-to-open notifications on
 * the default channel.
 */
package com.garvovik.letsgo.car.driver.fcm

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.anko.AnkoInternals
import com.garvovik.letsgo.car.driver.commons.Global
import com.garvovik.letsgo.car.driver.commons.PersistenceManager
import com.garvovik.letsgo.car.driver.commons.ServerCaller
import com.garvovik.letsgo.car.driver.commons.data.RideDs
import com.garvovik.letsgo.car.driver.commons.dto.RequestLogDto
import com.garvovik.letsgo.car.driver.commons.dto.isInactive
import com.garvovik.letsgo.car.driver.fcm.ridecancel.OpenRideDestinationChangedEvent
import com.garvovik.letsgo.car.driver.fcm.ridecancel.OpenRidePriceChangedEvent
import com.garvovik.letsgo.car.driver.fcm.ridecancel.RideCancelledEvent
import com.garvovik.letsgo.car.driver.ui.broadcast.BroadcastMessageActivity
import com.garvovik.letsgo.car.driver.ui.login.otp.LoginOtpActivity
import com.garvovik.letsgo.car.driver.ui.map.MapsActivity
import com.garvovik.letsgo.car.driver.ui.map.persistence.DriverPersistenceManager
import com.garvovik.letsgo.car.driver.ui.map.persistence.DriverPersistenceManagerImp
import com.garvovik.letsgo.car.driver.ui.map.service.Alarm
import com.garvovik.letsgo.car.driver.ui.map.service.DefaultNotificationChannel
import com.garvovik.letsgo.car.driver.ui.map.service.RidesNotificationChannel
import com.garvovik.letsgo.car.driver.ui.previous_rides.PreviousRidesActivity

import org.greenrobot.eventbus.EventBus

class FcmService : FirebaseMessagingService() {

    /**
     * Fixed notification id for the full-screen incoming-request alert, so a newer alert replaces
     * the one still showing instead of stacking beside it.
     */
    object NotificationsIds {
        const val INCOMING_REQUEST_ID = 31
    }

    /**
     * Values of the sub_version key in broadcast messages; only RIDE_DISPATCHED gets its own
     * target screen.
     */
    object BroadcastSubVersions {
        const val RIDE_DISPATCHED = "0"
    }

    /**
     * Taken from the runtime class, so log lines carry the fully qualified class name.
     */
    private val TAG = this::class.java.name


    /**
     * These are lazy, so Global and the persistence classes are touched only on first use, once
     * the service exists as a Context; the handler receives this service as its Context.
     */
    private val persistenceManager: PersistenceManager by lazy { Global.persistence }
    private val serverCaller: ServerCaller by lazy { Global.serverCaller }
    private val driverPersistenceManager: DriverPersistenceManager by lazy { DriverPersistenceManagerImp(this) }
    private val pushMessagesHandler by lazy { PushMessagesHandler(this@FcmService) }
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            Log.d(TAG, "Message data payload: " + remoteMessage.data)
            serverCaller.log("FcmService: Message data payload: " + remoteMessage.data)
            // Only the data map is forwarded, so a message with an empty data map is never handled
            // here, even if it carries a notification part, which is only logged below.
            pushMessagesHandler.onMessageReceived(remoteMessage.data)
        }

        // Check if message contains a notification payload.
        if (remoteMessage.notification != null) {
            Log.d(TAG, "Message Notification Body: ${remoteMessage.notification?.body}")
        }
    }


    private fun onSetActive() {
        // The alarm is re-armed only for a logged-in driver whose current car type is not
        // inactive, and any alarm set earlier is cancelled before setting it again.
        if (persistenceManager.isLoggedIn && !driverPersistenceManager.currentCarType.isInactive()) {
            Alarm().also { alarm ->
                alarm.cancelAlarm(this)
                alarm.setAlarm(this)
            }
        }
    }


    private fun processBroadcastMessage(remoteMessage: RemoteMessage) {
        // A broadcast that lacks either a title or a body is dropped silently.
        val title = remoteMessage.data["title"] ?: return
        val body = remoteMessage.data["body"] ?: return
        // Sub-version "0" opens the rides list with show_previous_requests false; any other or
        // missing sub-version opens BroadcastMessageActivity with the title and body as extras.
        when(remoteMessage.data["sub_version"]){
            BroadcastSubVersions.RIDE_DISPATCHED -> {
                showNotificationWithIntent(title, body, AnkoInternals.createIntent(this, PreviousRidesActivity::class.java, arrayOf("show_previous_requests" to false)))
            }
            else -> {
                showNotificationWithIntent(title, body, AnkoInternals.createIntent(this, BroadcastMessageActivity::class.java, arrayOf("title" to title, "body" to body)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                })
            }
        }
    }

    private fun updateBaseUrl(remoteMessage: RemoteMessage) {
        // A message without a url leaves the stored base URL unchanged.
        val url = remoteMessage.data["url"] ?: return
        persistenceManager.baseUrl = url
    }

    private fun onRideDestSet(remoteMessage: RemoteMessage) {
        if (!persistenceManager.isLoggedIn) return
        // A missing request_id just returns, but toLong() throws NumberFormatException on a
        // non-numeric one.
        val requestId = remoteMessage.data["request_id"]?.toLong() ?: return
        val openRide = driverPersistenceManager.ongoingRide
        // True only when the message targets the ride the driver has open, e.g. a stored ride id
        // of 42 and a request_id of "42".
        val isOpenRide = openRide != null && openRide.id == requestId
        // The driver is notified either way; a tap opens the map for the open ride and the rides
        // list for any other ride.
        sendNotification(
                title = getString(R.string.destination_change),
                messageBody = getString(R.string.passenger_changed_destination),
                shouldOpenRidesList = !isOpenRide
        )
        if (isOpenRide) {
            val destScheduledRide =
                    driverPersistenceManager.ongoingRide?.copy()
            // Each missing field returns from the whole method, so a message lacking lat, lng or
            // address leaves the stored ride as it was, though the notification above has already
            // been shown.
            if (destScheduledRide != null) {
                destScheduledRide.destLat = remoteMessage.data["lat"]?.toDouble() ?: return
                destScheduledRide.destLng = remoteMessage.data["lng"]?.toDouble() ?: return
                destScheduledRide.destAddress = remoteMessage.data["address"] ?: return
            }
            // The copy is written back only after all three fields are set, replacing the stored
            // ride as a whole.
            driverPersistenceManager.ongoingRide = destScheduledRide
            // Keeps the first element of the route options and resets the second to null after the
            // destination change.
            driverPersistenceManager.ongoingRideRouteOptions =
                    Pair(driverPersistenceManager.ongoingRideRouteOptions.first, null)
            // Posted after persistence is updated, so subscribers that read
            // DriverPersistenceManager see the new destination.
            EventBus.getDefault().post(OpenRideDestinationChangedEvent())
        }
    }

    private fun onRidePriceChanged(remoteMessage: RemoteMessage) {
        if (!persistenceManager.isLoggedIn) return
        // A missing or non-numeric discount or price becomes null; the discount is then stored as
        // 0, while a null price is written onto the ride as is.
        val discount = remoteMessage.data["discount"]?.toIntOrNull()
        val price = remoteMessage.data["price"]?.toIntOrNull()
        // toLongOrNull means a malformed request_id is ignored here rather than throwing.
        val requestId = remoteMessage.data["request_id"]?.toLongOrNull() ?: return
        val openRide = driverPersistenceManager.ongoingRide

        // A price change for any other ride is ignored, and no notification is shown in either
        // case.
        if (openRide != null && openRide.id == requestId) {
            val updatedScheduledRide =
                    driverPersistenceManager.ongoingRide?.copy()?.apply {
                        this.price = price
                    }
            driverPersistenceManager.discount = discount ?: 0
            driverPersistenceManager.ongoingRide = updatedScheduledRide
            EventBus.getDefault().post(OpenRidePriceChangedEvent())
        }
    }

    private fun onRideCancelled(remoteMessage: RemoteMessage) {
        if (!persistenceManager.isLoggedIn) return
        val requestId = remoteMessage.data["request_id"]?.toLong() ?: return
        val openRide = driverPersistenceManager.ongoingRide
        val isOpenRide = openRide != null && openRide.id == requestId
        sendNotification(
                title = getString(R.string.ride_has_been_canceled),
                messageBody = getString(R.string.passenger_or_admin_cancelled_ride),
                shouldOpenRidesList = !isOpenRide
        )
        // Cancelling the open ride clears it and both route options, then posts
        // RideCancelledEvent; a cancelled ride that is not open only produces the notification.
        if (isOpenRide) {
            driverPersistenceManager.ongoingRide = null
            driverPersistenceManager.ongoingRideRouteOptions = Pair(null, null)
            EventBus.getDefault().post(RideCancelledEvent())
        }
    }

    private fun logRideDelivered(ride: RideDs) {
        // A ride without an id is not logged; an exception from the server call is printed and not
        // rethrown.
        val rideId = ride.id ?: return
        try {
            serverCaller.logRequest(RequestLogDto.RequestDto(rideId, RequestLogDto.RequestLogStatus.Delivered))
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    private fun startFullScreenNotification(
            fullScreenIntent: Intent
    ) {
        // FLAG_IMMUTABLE exists only from API 23, so older versions use UPDATE_CURRENT alone; with
        // request code 0 and UPDATE_CURRENT, a matching pending intent takes the new intent's
        // extras.
        val fullScreenPendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.getActivity(
                    this, 0, fullScreenIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        } else {
            PendingIntent.getActivity(
                    this, 0, fullScreenIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
        val defaultSoundUri: Uri = Uri.parse("android.resource://$packageName/${R.raw.incoming_request}")

        // The large icon is looked up by resource name at runtime rather than through R.
        val largeIcon = BitmapFactory.decodeResource(resources, resources.getIdentifier("car_logo", "drawable", packageName))

        // High priority plus a full-screen intent on the rides channel lets the system launch the
        // intent directly instead of only posting the notification.
        val notificationBuilder = NotificationCompat.Builder(this, RidesNotificationChannel.channelId)
                .setSmallIcon(R.drawable.car_logo_white)
                .setLargeIcon(largeIcon)
                .setContentTitle(getString(R.string.received_new_request))
                .setContentText(getString(R.string.click_to_open))
                .setPriority(Notification.PRIORITY_HIGH)
                .setSound(defaultSoundUri)
                .setFullScreenIntent(fullScreenPendingIntent, true)

        val notification = notificationBuilder.build()

        val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The fixed incoming-request id means only one such alert is shown at a time.
        notificationManager.notify(NotificationsIds.INCOMING_REQUEST_ID, notification)
    }

    private fun logout() {
        // Stored data is wiped before the login screen starts; CLEAR_TASK with NEW_TASK removes
        // the existing activity stack, so back navigation cannot return into the app.
        persistenceManager.deleteAll()
        val logoutIntent = AnkoInternals.createIntent(this, LoginOtpActivity::class.java, arrayOf()).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        startActivity(logoutIntent)
    }


    /**
     * Shows a notification that opens either the rides list or the map.
     *
     * @param messageBody Text shown in the notification.
     */
    private fun sendNotification(
            title: String,
            messageBody: String?,
            shouldOpenRidesList: Boolean = false,
            id: Int = 5
    ) {
        // The tap target depends on shouldOpenRidesList; the flags clear any existing task so the
        // chosen screen starts fresh, and show_previous_requests is always false.
        val intent = Intent(this, if (shouldOpenRidesList) PreviousRidesActivity::class.java else MapsActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("show_previous_requests", false)
        showNotificationWithIntent(title, messageBody, intent, id)
    }

    private fun showNotificationWithIntent(title: String, messageBody: String?, intent: Intent, id: Int = 5) {
        // Every notification uses request code 0 with FLAG_ONE_SHOT, so each pending intent can be
        // sent once; FLAG_IMMUTABLE keeps the intent from being altered when sent.
        val pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)

        val defaultSoundUri: Uri = Uri.parse("android.resource://$packageName/${R.raw.incoming_request}")
        // With the default id 5, each notification from this method or sendNotification replaces
        // the previous one unless a different id is passed.
        val notificationBuilder = NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.car_logo_white)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setChannelId(DefaultNotificationChannel.channelId)

        val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        notificationManager.notify(id, notificationBuilder.build())
    }


    /**
     * Called when the FCM token is refreshed; stores the new token and sends it to the server.
     */
    override fun onNewToken(newToken: String) {
        Log.d(TAG, "Refreshed token: " + newToken)
        // Stored before the upload because updateDeviceTokenInServer reads the token back from
        // persistence.
        persistenceManager.fcmToken = newToken
        updateDeviceTokenInServer()
    }
}
