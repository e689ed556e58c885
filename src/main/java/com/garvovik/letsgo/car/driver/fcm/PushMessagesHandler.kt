/*
 * Turns Firebase data payloads, given as string maps, into driver-app actions. Each message is
 * first checked against persisted push ids so repeats are dropped, then routed on its "status"
 * value to a handler. Handlers update the shared persisted state, which covers login, the base
 * URL, the ongoing ride, its route options, the discount and the pending incoming request. They
 * then post EventBus events for open screens, show notifications or launch activities. Every
 * notification goes through showNotificationWithIntent, except incoming requests on newer Android,
 * which use a full-screen intent notification instead.
 */
package com.garvovik.letsgo.car.driver.fcm

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.gson.Gson
import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.anko.AnkoInternals
import com.garvovik.letsgo.car.driver.commons.Constants
import com.garvovik.letsgo.car.driver.commons.Global
import com.garvovik.letsgo.car.driver.commons.PersistenceManager
import com.garvovik.letsgo.car.driver.commons.ServerCaller
import com.garvovik.letsgo.car.driver.commons.data.IncomingRequestDs
import com.garvovik.letsgo.car.driver.commons.data.PublicPriceDetails
import com.garvovik.letsgo.car.driver.commons.data.RideDs
import com.garvovik.letsgo.car.driver.commons.data.RideStatus
import com.garvovik.letsgo.car.driver.commons.data.RideType
import com.garvovik.letsgo.car.driver.commons.data.SavedPushMessages
import com.garvovik.letsgo.car.driver.commons.dto.CarTypeDto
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
import com.garvovik.letsgo.car.driver.ui.request.NewRequestActivity
import java.util.Date
import org.greenrobot.eventbus.EventBus

/**
 * Handles all firebase push messages.
 */
class PushMessagesHandler(private val context: Context) {

    /**
     * Resolved from Global only on first access, so Global must be ready before the first message
     * is handled.
     */
    private val persistenceManager: PersistenceManager by lazy { Global.persistence }
    private val serverCaller: ServerCaller by lazy { Global.serverCaller }
    /**
     * Built from the handler's context the first time it is read.
     */
    private val driverPersistenceManager: DriverPersistenceManager by lazy { DriverPersistenceManagerImp(context) }

    /**
     * Re-arms the alarm by cancelling and then setting it. This happens only for a logged-in
     * driver whose current car type is not inactive. It runs on SET_ACTIVE pushes and again before
     * each incoming request is processed.
     */
    private fun onSetActive() {
        if (persistenceManager.isLoggedIn && !driverPersistenceManager.currentCarType.isInactive()) {
            val alarm = Alarm()
            alarm.cancelAlarm(context)
            alarm.setAlarm(context)
        }

    }

    /**
     * Called when a new message is received from firebase.
     */
    fun onMessageReceived(remoteMessageData: Map<String, String>) {
        // Locks on the companion object, so every handler instance shares one lock. The read,
        // check and write of saved ids therefore cannot interleave between two deliveries. A
        // message without push_message_id skips deduplication and is always handled.
        synchronized(PushMessagesHandler) {
            val savedPushMessages = persistenceManager.savedPushMessages
            val messageId = remoteMessageData["push_message_id"]
            if (messageId != null) {
                if (savedPushMessages.pushMessagesIds.contains(messageId)) {
                    Log.d(TAG, "Message $messageId has already been received. Returning")
                    return
                }
                // Keeps only the last 100 stored ids plus the new one. With 100 stored, all 100
                // survive and the list grows to 101. The next message trims it back so the oldest
                // id drops out, and an id older than that window would be handled again.
                persistenceManager.savedPushMessages = SavedPushMessages(savedPushMessages.pushMessagesIds.takeLast(100).toMutableList().apply {
                    add(messageId)
                })
            }

            handleReceivedMessage(remoteMessageData)
        }
    }

    /**
     * Builds a fixed two-point ride and sends it down the same incoming-request path as a real
     * push. It skips payload parsing and delivery logging, and returns right after re-arming the
     * alarm when nobody is logged in.
     */
    fun showTestRide() {
        println("showTestRide")
        onSetActive()
        println("82")
        if (!persistenceManager.isLoggedIn) return

        val twoPointCarType = CarTypeDto(
                id = 1,
                nameEn = "En",
                nameAr = "Ar",
        )
        val ride = RideDs(
                pickupLat = 1.1111,
                pickupLng = 1.1111,
                pickupAddress = "pickup_address",
                destLat = null,
                destLng = null,
                destAddress = null,
                carType = twoPointCarType,
                notes = "",
                price = null,
                time = Date(),
                status = RideStatus.pending,
                passengerName = "passenger_name",
                passengerPhone = "passenger_phone",
                rideType = RideType.twoPointRide,
                bookingKey = "booking_key",
                currencyName = Constants.BASE_CURRENCY,
                currencyId = Constants.BASE_CURRENCY_ID,
                id = 323232,
                priceDetails = PublicPriceDetails(10.0)
        )
        // Fills the same incoming-request slot that startNewRequestActivity fills for real pushes.
        driverPersistenceManager.incomingRequest = IncomingRequestDs(
                rideDs = ride,
                requestTime = Date(),
                isNow = true,
                discount = 0,
                searchRadius = Double.MAX_VALUE
        )
        sendNotification(
                context.getString(R.string.received_new_request),
                getString(R.string.click_to_open),
                false,
                id = FcmService.NotificationsIds.INCOMING_REQUEST_ID
        )
        // On API 28 and below the request screen is started directly. From API 29 it is launched
        // through a full-screen intent notification, the route Android provides for starting
        // activities from the background.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            println("Starting ride for Build.VERSION.SDK_INT <= Build.VERSION_CODES.P")
            context.startActivity(
                    AnkoInternals.createIntent(context, NewRequestActivity::class.java, arrayOf(
                            "ride" to Gson().toJson(ride),
                            "discount" to 1,
                            "is_now" to true,
                            "search_radius" to Double.MAX_VALUE
                    )).apply {
                        // NEW_TASK is required when starting an activity from a non-activity
                        // context.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    }
            )
        } else {
            println("Starting ride")
            val fullScreenIntent = AnkoInternals.createIntent(context, NewRequestActivity::class.java, arrayOf(
                    "ride" to Gson().toJson(ride),
                    "discount" to 1,
                    "is_now" to true,
                    "search_radius" to Double.MAX_VALUE
            )).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                // Together with NEW_TASK, CLEAR_TASK clears any existing task for the activity
                // before it starts.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            }
            startFullScreenNotification(fullScreenIntent)
        }
    }

    /**
     * Dispatches the message according to its status.
     */
    private fun handleReceivedMessage(remoteMessageData: Map<String, String>) {
        // Check if message contains a data payload.
        if (remoteMessageData.isEmpty()) return
        Log.d(TAG, "Message data payload: " + remoteMessageData)

        // Payloads without a status are ignored. Statuses that match no branch below also fall
        // through with no action.
        if (remoteMessageData["status"] == null) return

        when (remoteMessageData["status"]) {
            FcmConstants.NEW_REQUEST -> {
                startNewRequestActivity(remoteMessageData)
            }
            FcmConstants.PASSENGER_CANCELLED -> onRideCancelled(remoteMessageData)
            FcmConstants.OPEN_RIDE_DEST_CHANGED -> onRideDestSet(remoteMessageData)
            FcmConstants.OPEN_RIDE_PRICE -> onRidePriceChanged(remoteMessageData)
            FcmConstants.SET_ACTIVE -> onSetActive()
            FcmConstants.BASE_URL_CHANGED -> {
                updateBaseUrl(remoteMessageData)
            }
            FcmConstants.LOGOUT -> logout()
            FcmConstants.BROADCAST_MESSAGE -> {
                processBroadcastMessage(remoteMessageData)
            }
        }
    }

    /**
     * Needs both title and body, and drops the message if either is missing. The ride-dispatched
     * sub-version opens the rides list with show_previous_requests set to false. Every other
     * broadcast opens BroadcastMessageActivity carrying the text.
     */
    private fun processBroadcastMessage(remoteMessageData: Map<String, String>) {
        val title = remoteMessageData["title"] ?: return
        val body = remoteMessageData["body"] ?: return
        if (remoteMessageData["sub_version"] == FcmService.BroadcastSubVersions.RIDE_DISPATCHED) {
            showNotificationWithIntent(title, body, AnkoInternals.createIntent(context, PreviousRidesActivity::class.java, arrayOf(
                    "show_previous_requests" to false
            )))
            return
        }
        showNotificationWithIntent(title, body, AnkoInternals.createIntent(context, BroadcastMessageActivity::class.java, arrayOf(
                "title" to title,
                "body" to body)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }

    private fun updateBaseUrl(remoteMessageData: Map<String, String>) {
        // Overwrites the stored base URL only when "url" is present. The value is stored as
        // received.
        val baseUrl = remoteMessageData["url"] ?: return
        persistenceManager.baseUrl = baseUrl
    }

    private fun onRideDestSet(remoteMessageData: Map<String, String>) {
        if (!persistenceManager.isLoggedIn) return
        // A missing request_id ends the handler, but a non-numeric one makes toLong throw.
        val requestId = remoteMessageData["request_id"]?.toLong() ?: return
        // With no ongoing ride, the comparison is against null and so false, because requestId is
        // never null here.
        val isRideOnGoing = (requestId == driverPersistenceManager.ongoingRide?.id)
        // Always notifies. Tapping opens the rides list unless this request is the ongoing ride,
        // in which case it opens the map.
        sendNotification(
                context.getString(R.string.destination_change),
                context.getString(R.string.passenger_changed_destination),
                !isRideOnGoing
        )
        if (isRideOnGoing) {
            // The returns inside apply exit the whole function. So a missing lat, lng or address
            // leaves the stored ride unchanged and posts no event. The copy is edited, and
            // persistence changes only through the setter below.
            val currentRide: RideDs? = driverPersistenceManager.ongoingRide?.copy()?.apply {
                destLat = remoteMessageData["lat"]?.toDouble() ?: return
                destLng = remoteMessageData["lng"]?.toDouble() ?: return
                destAddress = remoteMessageData["address"] ?: return
            }
            driverPersistenceManager.ongoingRide = currentRide
            // Keeps the first cached route option and drops the second, since the destination it
            // belongs with has changed.
            driverPersistenceManager.ongoingRideRouteOptions = driverPersistenceManager.ongoingRideRouteOptions.copy(second = null)
            EventBus.getDefault().post(OpenRideDestinationChangedEvent())
        }
    }

    private fun onRidePriceChanged(remoteMessageData: Map<String, String>) {
        if (!persistenceManager.isLoggedIn) return
        // Only request_id is required. A missing or non-numeric price sets the ride price to null,
        // and a missing discount is stored as 0. No notification is shown for price changes.
        val newPrice = remoteMessageData["price"]?.toIntOrNull()
        val newDiscount = remoteMessageData["discount"]?.toIntOrNull()
        val requestId = remoteMessageData["request_id"]?.toLongOrNull() ?: return
        val isRideOnGoing = (requestId == driverPersistenceManager.ongoingRide?.id)
        if (isRideOnGoing) {
            val currentRide = driverPersistenceManager.ongoingRide?.copy()?.apply {
                price = newPrice
            }
            driverPersistenceManager.discount = newDiscount ?: 0
            driverPersistenceManager.ongoingRide = currentRide
            EventBus.getDefault().post(OpenRidePriceChangedEvent())
        }
    }

    /**
     * Notifies about the cancelled ride and clears it if it is the ongoing one.
     */
    private fun onRideCancelled(remoteMessageData: Map<String, String>) {
        if (!persistenceManager.isLoggedIn) return

        // A missing request_id ends the handler, but a non-numeric one throws from toLong.
        val requestId = remoteMessageData["request_id"]?.toLong() ?: return
        val isRideOnGoing = requestId == driverPersistenceManager.ongoingRide?.id
        sendNotification(
                context.getString(R.string.ride_has_been_canceled),
                context.getString(R.string.passenger_or_admin_cancelled_ride),
                !isRideOnGoing
        )

        // Clears the ride and both route options before posting the event, so listeners see the
        // cleared state.
        if (isRideOnGoing) {
            driverPersistenceManager.ongoingRide = null
            driverPersistenceManager.ongoingRideRouteOptions = Pair(null, null)
            EventBus.getDefault().post(RideCancelledEvent())
        }
    }

    /**
     * Start new request activity using the received message data.
     */
    private fun startNewRequestActivity(remoteMessageData: Map<String, String>) {
        // Runs before the login check, and onSetActive applies its own login check.
        onSetActive()
        if (!persistenceManager.isLoggedIn) return
        // A missing ride_type returns silently. An unknown value makes valueOf throw
        // IllegalArgumentException.
        val isTwoPoint = RideType.valueOf(remoteMessageData["ride_type"]
                ?: return) == RideType.twoPointRide
        // A missing or non-numeric currency_id, such as "abc", falls back to BASE_CURRENCY_ID.
        val currencyId = (remoteMessageData["currency_id"]
                ?: "").toIntOrNull() ?: Constants.BASE_CURRENCY_ID
        val currencyName = remoteMessageData["currency_name"] ?: Constants.BASE_CURRENCY

        val carTypeId = (remoteMessageData["car_type_id"]?.toIntOrNull())
        val carTypeNameAr = remoteMessageData["car_type_name_ar"]
        val carTypeNameEn = remoteMessageData["car_type_name_en"]
        // Missing car type fields throw. Other required fields below make the handler return
        // silently.
        if (carTypeId == null || carTypeNameAr == null || carTypeNameEn == null) {
            throw IllegalStateException(" carTypeId, carTypeNameAr, carTypeNameEn must not be null")
        }
        val incentive = remoteMessageData["incentive"]?.toDoubleOrNull() ?: 0.0


        val carType = CarTypeDto(
                id = carTypeId,
                nameEn = carTypeNameEn,
                nameAr = carTypeNameAr
        )
        // Each "?: return" abandons the request with nothing stored, shown or logged. For rides
        // that are not two-point, the destination and price are forced to null. A time of "now"
        // uses the current moment. Otherwise time is read as epoch milliseconds, so for example
        // "1700000000000" becomes that instant.
        val ride = RideDs(
                pickupLat = remoteMessageData["pickup_lat"]?.toDouble() ?: return,
                pickupLng = remoteMessageData["pickup_lng"]?.toDouble() ?: return,
                pickupAddress = remoteMessageData["pickup_address"] ?: return,
                destLat = if (isTwoPoint) remoteMessageData["dest_lat"]?.toDouble() ?: return else null,
                destLng = if (isTwoPoint) remoteMessageData["dest_lng"]?.toDouble() ?: return else null,
                destAddress = if (isTwoPoint) remoteMessageData["dest_address"] ?: return else null,
                carType = carType,
                notes = remoteMessageData["notes"] ?: "",
                price = if (isTwoPoint) remoteMessageData["price"]?.toInt() ?: return else null,

                time = if (remoteMessageData["time"] == "now") Date() else Date(remoteMessageData["time"]?.toLong()
                        ?: return),
                status = RideStatus.pending,
                passengerName = remoteMessageData["passenger_name"] ?: return,
                passengerPhone = remoteMessageData["passenger_phone"] ?: return,
                rideType = RideType.valueOf(remoteMessageData["ride_type"] ?: return),
                bookingKey = remoteMessageData["booking_key"] ?: "",
                currencyName = currencyName,
                currencyId = currencyId,
                id = remoteMessageData["request_id"]?.toLong() ?: return,
                priceDetails = PublicPriceDetails(incentive),
        )
        val searchRadius = remoteMessageData["search_radius"]?.toDouble() ?: 0.0
        driverPersistenceManager.incomingRequest = IncomingRequestDs(
                rideDs = ride,
                requestTime = Date(),
                isNow = remoteMessageData["time"] == "now",
                discount = remoteMessageData["discount"]?.toInt(),
                searchRadius = searchRadius,
        )

        // API 28 and below get a plain notification that opens the map. Newer versions get a
        // full-screen notification whose intent carries the same extras as the direct start below.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            sendNotification(
                    context.getString(R.string.received_new_request),
                    getString(R.string.click_to_open),
                    false, id = FcmService.NotificationsIds.INCOMING_REQUEST_ID
            )
        } else {
            val fullScreenIntent = AnkoInternals.createIntent(context, NewRequestActivity::class.java, arrayOf(
                    "ride" to Gson().toJson(ride),
                    "discount" to remoteMessageData["discount"]?.toInt(),
                    "is_now" to (remoteMessageData["time"] == "now"),
                    "search_radius" to searchRadius
            )).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            }
            startFullScreenNotification(fullScreenIntent)
        }

        // Starts the request screen directly on every API level, after the notification step.
        context.startActivity(
                AnkoInternals.createIntent(context, NewRequestActivity::class.java, arrayOf(
                        "ride" to Gson().toJson(ride),
                        "discount" to remoteMessageData["discount"]?.toInt(),
                        "is_now" to (remoteMessageData["time"] == "now"),
                        "search_radius" to searchRadius
                )).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                }
        )
        // Reports delivery only once the ride has been fully parsed and stored and the UI steps
        // have run.
        logRideDelivered(ride)
    }

    /**
     * A ride without an id is not reported. A failing call is only printed and never rethrown, so
     * message handling carries on.
     */
    private fun logRideDelivered(ride: RideDs) {
        val requestId = ride.id ?: return
        try {
            serverCaller.logRequest(RequestLogDto.RequestDto(requestId, RequestLogDto.RequestLogStatus.Delivered))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun startFullScreenNotification(fullScreenIntent: Intent) {
        // Pending intents are matched on the component and request code, not the extras. With
        // request code 0 and UPDATE_CURRENT, a newer request overwrites the extras of an earlier
        // pending intent to the same screen.
        val fullScreenPendingIntent: PendingIntent =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PendingIntent.getActivity(context, 0, fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                } else {
                    PendingIntent.getActivity(context, 0, fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                }
        val alarmSound: Uri = Uri.parse("android.resource://" + context.packageName + "/" + R.raw.notificationsound)
        // The large logo is looked up by resource name at runtime and decoded into a bitmap.
        val logoBitmap: Bitmap = BitmapFactory.decodeResource(
                context.resources, context.resources.getIdentifier(
                "car_logo", "drawable",
                context.packageName
        )
        )

        // Posted on the rides channel at high priority, under INCOMING_REQUEST_ID, so it replaces
        // any earlier incoming-request notification.
        val notificationBuilder = NotificationCompat.Builder(context, RidesNotificationChannel.channelId)
                .setSmallIcon(R.drawable.car_logo_white)
                .setLargeIcon(logoBitmap)
                .setContentTitle(getString(R.string.received_new_request))
                .setContentText(getString(R.string.click_to_open))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(alarmSound)
                .setFullScreenIntent(fullScreenPendingIntent, true)// auto launch
        val fullScreenNotification = notificationBuilder.build()
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(FcmService.NotificationsIds.INCOMING_REQUEST_ID, fullScreenNotification)
    }

    /**
     * Wipes all persisted data, then opens the login screen in a fresh task with the back stack
     * cleared.
     */
    private fun logout() {
        persistenceManager.deleteAll()
        context.startActivity(AnkoInternals.createIntent(context, LoginOtpActivity::class.java, arrayOf<Pair<String, Any?>>()).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        })
    }

    /**
     * Picks the rides list or the map as the tap target. The default id of 5 is shared, so a later
     * notification with the default id replaces the previous one.
     */
    private fun sendNotification(title: String, messageBody: String, shouldOpenRidesList: Boolean = false, id: Int = 5) {
        val intent = Intent(context, when {
            shouldOpenRidesList -> PreviousRidesActivity::class.java
            else -> MapsActivity::class.java
        })
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The same extra is sent whether the target is the map or the rides list.
        intent.putExtra("show_previous_requests", false)

        showNotificationWithIntent(title, messageBody, intent, id)
    }

    private fun showNotificationWithIntent(
            title: String,
            messageBody: String,
            intent: Intent,
            id: Int = 5
    ) {
        // ONE_SHOT lets the pending intent fire only once. With request code 0 and UPDATE_CURRENT,
        // notifications aimed at the same activity share one pending intent, and the newest one's
        // extras win.
        val pendingIntent: PendingIntent =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                } else {
                    PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                }
        val alarmSound = Uri.parse("android.resource://" + context.packageName + "/" + R.raw.notificationsound)
        // The channel is set through setChannelId rather than the constructor, and it takes effect
        // on API 26 and above.
        val notificationBuilder = NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.car_logo_white)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(alarmSound)
                .setContentIntent(pendingIntent)
                .setChannelId(DefaultNotificationChannel.channelId)


        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        notificationManager.notify(id, notificationBuilder.build())
    }


    /**
     * Shortcut for resolving string resources through the handler's context.
     */
    fun getString(resId: Int): String {
        return context.getString(resId)
    }

    companion object {

        /**
         * Tag used for debug logging of received and duplicate messages.
         */
        private const val TAG = "PushMessageHandler"
    }
}
