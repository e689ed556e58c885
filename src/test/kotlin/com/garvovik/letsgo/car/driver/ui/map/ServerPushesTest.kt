/*
 * Robolectric tests that drive the driver app through server pushes against a local test backend,
 * with pushes arriving over the websocket that the location service opens or as FCM data messages
 * delivered by starting FcmService directly. The helpers build state in order: online() signs in,
 * places the phone and sets a car type. onRide() also accepts ride 101 on the server and copies it
 * into local storage before opening the map. openSocket() runs one alarm tick and starts the
 * location service so the backend sees a websocket. Checks read the stored ride, visible views,
 * posted notifications with the intents their taps launch, and the requests and log lines the
 * backend recorded.
 */
package com.garvovik.letsgo.car.driver.ui.map

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.TestBackend
import com.garvovik.letsgo.car.driver.commons.Global
import com.garvovik.letsgo.car.driver.commons.data.PublicPriceDetails
import com.garvovik.letsgo.car.driver.commons.data.RideDs
import com.garvovik.letsgo.car.driver.commons.data.RideStatus
import com.garvovik.letsgo.car.driver.commons.data.RideType
import com.garvovik.letsgo.car.driver.commons.dto.CarTypeDto
import com.garvovik.letsgo.car.driver.fcm.FcmService
import com.garvovik.letsgo.car.driver.ui.broadcast.BroadcastMessageActivity
import com.garvovik.letsgo.car.driver.ui.map.persistence.DriverPersistenceManagerImp
import com.garvovik.letsgo.car.driver.ui.map.service.Alarm
import com.garvovik.letsgo.car.driver.ui.map.service.LocationUpdateService
import com.garvovik.letsgo.car.driver.ui.previous_rides.PreviousRidesActivity
import com.garvovik.letsgo.car.driver.ui.request.NewRequestActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.BackendServer
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ServerPushesTest {
    private val server = TestBackend.start()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built over the Robolectric application; tests read ongoingRide, discount and currentCarType
     * through it to see what a push changed.
     */
    private val rides = DriverPersistenceManagerImp(app)
    /**
     * Car type id 1, stored as current by online(); the set-active test shows a status 6 push
     * schedules nothing until some car type is stored.
     */
    private val economy = CarTypeDto(1, "Economy", "")

    @After
    fun stop() = server.stop()

    /** Signed in and online with location on, as the map and the location service need. */
    private fun online() {
        TestBackend.signIn(server)
        TestBackend.phoneAt(app, 18.08)
        rides.currentCarType = economy
    }

    /** Accepts ride 101 through the server and stores it as accepting it does, then opens the map. */
    private fun onRide(): MapsActivity {
        online()
        // runBlocking waits for acceptRide to finish, so the server's copy of ride 101 read next
        // already has this driver on it.
        runBlocking { Global.serverCaller.acceptRide(101) }
        val r = server.state.rides.first { it.id == 101L }
        // Mirrors the server's ride into local storage as accepted, at the current time, as a
        // two-point ride priced in MRU; the arguments are positional, so their order must follow
        // RideDs's constructor.
        rides.ongoingRide = RideDs(r.pickupLat, r.pickupLng, r.pickupAddress, r.destLat, r.destLng, r.destAddress, economy, r.notes,
            r.price, Date(), RideStatus.accepted, r.passengerName, r.passengerPhone, RideType.twoPointRide, r.bookingKey, "MRU", 1, 101, PublicPriceDetails(r.incentive))
        // setup() takes the activity through create, start and resume, so the map reads the stored
        // ongoing ride as it opens.
        return Robolectric.buildActivity(MapsActivity::class.java).setup().get()
    }

    /** The alarm's minute tick starts the location service, which opens the websocket. */
    private fun openSocket() {
        // Calls the alarm receiver directly with an empty intent, the way one tick would.
        Alarm().onReceive(app, Intent())
        // Drains every service start the app recorded and keeps the last one flagged start=true;
        // last() throws when none is flagged, which fails the test at this point.
        val start = generateSequence { shadowOf(app).nextStartedService }.last { it.getBooleanExtra("start", false) }
        // Robolectric does not run started services on its own, so the service is built from that
        // recorded intent and given one start command.
        Robolectric.buildService(LocationUpdateService::class.java, start).create().startCommand(0, 1)
        // The socket connects asynchronously, so this waits until the backend has received a
        // request whose method is WS.
        TestBackend.waitFor("websocket") { server.received.any { it.method == "WS" } }
    }

    private fun fcm(vararg data: Pair<String, String>) {
        // Each pair becomes a string extra on an intent aimed at FcmService; the tests assert
        // right after fcm() without waiting.
        val intent = Intent(app, FcmService::class.java).apply { data.forEach { (key, value) -> putExtra(key, value) } }
        Robolectric.buildService(FcmService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * Returns the newest posted notification with this title, or null; lastOrNull matters because
     * the same title can be posted more than once, as the ride 104 loop does.
     */
    private fun notification(title: String): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.lastOrNull { shadowOf(it).contentTitle == title }

    /**
     * Unwraps the notification's PendingIntent to the Intent a tap would launch, so a test can
     * check which screen it opens.
     */
    private fun Notification.opens(): Intent = shadowOf(contentIntent).savedIntent

    private fun MapsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun passengerCancellingTheRideClearsItFromTheMap() {
        val activity = onRide()
        assertEquals("Fatimetou Ahmed", activity.text(R.id.textPassengerName))
        openSocket()
        // Sent over the socket, so the map's reaction is awaited through the dialog below rather
        // than checked at once.
        server.passengerCancel(101)

        TestBackend.waitFor("dialog") {
            // The cast treats every shown dialog as an AlertDialog; the cancel is recognised by
            // its message text, ride_cancelled.
            ShadowDialog.getShownDialogs().any { (it as AlertDialog).findViewById<TextView>(android.R.id.message)?.text == app.getString(R.string.ride_cancelled) }
        }
        // One cancel clears the stored ride, hides the ride info panel and posts a notice whose
        // tap returns to the map.
        assertNull(rides.ongoingRide)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.secondaryRideInfoLayout).visibility)
        val note = notification(app.getString(R.string.ride_has_been_canceled))!!
        assertEquals(MapsActivity::class.java.name, note.opens().component!!.className)
    }

    @Test
    fun destinationAndPriceChangesUpdateTheOngoingRideOnly() {
        val activity = onRide()
        openSocket()
        // Status 5 changes price and discount, and status 4 changes the destination, both for the
        // ongoing ride 101.
        server.push(TestBackend.DRIVER_1, mapOf("status" to "5", "request_id" to "101", "price" to "300", "discount" to "30"))
        server.push(TestBackend.DRIVER_1, mapOf("status" to "4", "request_id" to "101", "lat" to "18.2", "lng" to "-15.9", "address" to "Port"))
        // Both pushes are handled asynchronously; the wait is on the later destination push, and
        // the price assertions follow it.
        TestBackend.waitFor("new destination") { activity.text(R.id.textDestPointAddress) == "Port" }
        // Price 300 plus discount 30 gives the 330 shown beside the 300 itself.
        assertEquals("330 300 MRU", activity.text(R.id.textPrice))
        // Price and destination land on the stored ride, while the discount is kept apart in
        // persistence.
        assertEquals(listOf(300, 30, 18.2, -15.9), rides.ongoingRide!!.let { listOf(it.price, rides.discount, it.destLat, it.destLng) })
        assertEquals(MapsActivity::class.java.name, notification(app.getString(R.string.destination_change))!!.opens().component!!.className)

        // Ride 104 is not the ongoing ride: its destination change and cancel still post notices
        // under the same titles, but they open the rides list instead of the map. Each notice is
        // awaited before the next push is sent.
        for ((status, title) in listOf("4" to R.string.destination_change, "1" to R.string.ride_has_been_canceled)) {
            server.push(TestBackend.DRIVER_1, mapOf("status" to status, "request_id" to "104", "lat" to "1", "lng" to "1", "address" to "x"))
            TestBackend.waitFor("notice for ride 104") {
                notification(app.getString(title))?.opens()?.component?.className == PreviousRidesActivity::class.java.name
            }
        }
        // The list opens on current requests; the default of true makes a missing extra fail this
        // check.
        assertEquals(false, notification(app.getString(R.string.ride_has_been_canceled))!!.opens().getBooleanExtra("show_previous_requests", true))
        // The ride 104 destination push left ride 101's destination as it was.
        assertEquals("Port", rides.ongoingRide!!.destAddress)
    }

    @Test
    fun aPushIdIsHandledOnceWhicheverWayItComes() {
        onRide()
        openSocket()
        // Sent over the websocket with push_message_id m1.
        server.push(TestBackend.DRIVER_1, mapOf("status" to "5", "request_id" to "101", "price" to "300", "push_message_id" to "m1"))
        TestBackend.waitFor("price") { rides.ongoingRide!!.price == 300 }
        // The same id through FCM with another price is ignored, so the price stays 300.
        fcm("status" to "5", "request_id" to "101", "price" to "999", "push_message_id" to "m1")
        assertEquals(300, rides.ongoingRide!!.price)
        // A new id, m2, is applied.
        fcm("status" to "5", "request_id" to "101", "price" to "400", "push_message_id" to "m2")
        assertEquals(400, rides.ongoingRide!!.price)
        // Handled ids are persisted in arrival order, each one once.
        assertEquals(listOf("m1", "m2"), Global.persistence.savedPushMessages.pushMessagesIds)
    }

    @Test
    fun setActivePushRestartsLocationSendingForAnActiveCarTypeOnly() {
        TestBackend.signIn(server)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Status 6 with no stored car type schedules no alarm.
        fcm("status" to "6")
        assertTrue(alarms.scheduledAlarms.isEmpty())

        rides.currentCarType = economy
        fcm("status" to "6")
        // Once a car type is stored, exactly one alarm is scheduled and it fires the Alarm
        // receiver; single() fails on zero or several.
        assertEquals(Alarm::class.java.name, shadowOf(alarms.scheduledAlarms.single().operation).savedIntent.component!!.className)
        // Collects every recorded service start, which also empties that queue.
        val started = generateSequence { shadowOf(app).nextStartedService }.toList()
        assertTrue(started.any { it.component!!.className == LocationUpdateService::class.java.name && it.getBooleanExtra("start", false) })
    }

    @Test
    fun baseUrlPushSendsLaterCallsToTheNewServer() {
        TestBackend.signIn(server)
        // A second stub server whose address the push will hand over.
        val other = BackendServer.start()
        try {
            // Status 10 carries the new base URL, and the app persists it.
            fcm("status" to "10", "url" to other.baseUrl)
            assertEquals(other.baseUrl, Global.persistence.baseUrl)
            fcm("status" to "20")
            // A later push makes a log call, and it must reach the new server rather than the
            // first one.
            TestBackend.waitFor("log on the new server") { other.received.any { it.path == "/api/driver/v1/log" } }
        } finally {
            other.stop()
        }
    }

    @Test
    fun broadcastOpensTheMessageScreenOrTheRidesList() {
        fcm("status" to "20", "title" to "Fuel prices", "body" to "Up by 5%")
        fcm("status" to "20", "title" to "Office closed", "body" to "Back on Monday")
        // Builds the message screen from the newer broadcast's tap intent; title and body must
        // carry over from the push data.
        val message = Robolectric.buildActivity(BroadcastMessageActivity::class.java, notification("Office closed")!!.opens()).setup().get()
        assertEquals("Office closed", message.findViewById<TextView>(R.id.messageTitle).text.toString())
        assertEquals("Back on Monday", message.findViewById<TextView>(R.id.messageBody).text.toString())

        // sub_version 0 turns the broadcast into a notice that opens the current rides list
        // instead of the message screen.
        fcm("status" to "20", "sub_version" to "0", "title" to "Ride dispatched", "body" to "See your rides")
        val list = notification("Ride dispatched")!!.opens()
        assertEquals(PreviousRidesActivity::class.java.name, list.component!!.className)
        assertEquals(false, list.getBooleanExtra("show_previous_requests", true))
    }

    @Test
    fun remoteLogLinesTellWhatRanAndWhenARequestWasDeliveredAndDisplayed() {
        online()
        // Opening the map while online marks the driver active on the backend, which the next line
        // waits for.
        Robolectric.buildActivity(MapsActivity::class.java).setup()
        TestBackend.waitFor("online") { server.state.drivers.first { it.phone == TestBackend.DRIVER_1 }.active }
        openSocket()
        // After the socket opens, the backend records a Delivered log for request 101, and the app
        // has started a request screen for it.
        TestBackend.waitFor("delivered") { server.requestLogs.contains(101L to "Delivered") }
        // Takes the last recorded NewRequestActivity start and opens it, which should send the
        // Displayed log.
        val request = generateSequence { shadowOf(app).nextStartedActivity }.last { it.component?.className == NewRequestActivity::class.java.name }
        Robolectric.buildActivity(NewRequestActivity::class.java, request).setup()
        TestBackend.waitFor("displayed") { server.requestLogs.contains(101L to "Displayed") }
        fcm("status" to "6")
        // An FCM message logs its data payload remotely as one line.
        TestBackend.waitFor("fcm log") { server.logs.any { it == "FcmService: Message data payload: {status=6}" } }
        // Lifecycle lines from the map, the location service (with the car type's toString) and
        // the request screen also reached the server.
        assertTrue(server.logs.containsAll(listOf("MapsActivity onCreate", "LocationUpdaterService currentRole: $economy", "NewRequestActivity onCreate")))
    }
}
