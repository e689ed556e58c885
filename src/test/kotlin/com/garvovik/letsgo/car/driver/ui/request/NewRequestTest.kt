/*
 * Robolectric tests of the incoming-request screen. An offer reaches the app over the websocket or
 * as an FCM message with status 0, is stored as the incoming request and opens NewRequestActivity,
 * which counts down and is then accepted, rejected or left to time out. Each test starts signed in
 * with a known phone position, and builds screens from the activity starts the app recorded, since
 * Robolectric does not launch them. Accepts and rejects are checked against the /accept bodies the
 * backend received and its ride state. The stored incoming request is checked cleared after each
 * of those endings.
 */
package com.garvovik.letsgo.car.driver.ui.request

import android.app.Activity
import android.content.Intent
import android.location.LocationManager
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.TestBackend
import com.garvovik.letsgo.car.driver.commons.data.IncomingRequestDs
import com.garvovik.letsgo.car.driver.commons.data.RideStatus
import com.garvovik.letsgo.car.driver.commons.dto.CarTypeDto
import com.garvovik.letsgo.car.driver.fcm.FcmService
import com.garvovik.letsgo.car.driver.ui.map.MapsActivity
import com.garvovik.letsgo.car.driver.ui.map.persistence.DriverPersistenceManagerImp
import com.garvovik.letsgo.car.driver.ui.map.service.LocationUpdateService
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.Date
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NewRequestTest {
    private val server = TestBackend.start()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use builds a new instance over the application and reads whatever is
     * stored at that moment.
     */
    private val driverPersistence get() = DriverPersistenceManagerImp(app)

    @Before
    fun signedInWithPosition() {
        TestBackend.signIn(server)
        TestBackend.phoneAt(app)
    }

    @After
    fun stop() = server.stop()

    private fun started(activity: Class<*>) = TestBackend.startedActivity(app, activity)

    private fun locationServiceStarted() = TestBackend.startedLocationService(app)

    /**
     * Defaults to the request screen start the app recorded; a test passes an intent it took
     * earlier to open that one instead.
     */
    private fun requestScreen(intent: Intent = started(NewRequestActivity::class.java)) =
        Robolectric.buildActivity(NewRequestActivity::class.java, intent).setup().get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Bodies of every accept call in arrival order; the accepted flag tells an accept from a
     * reject.
     */
    private fun acceptCalls() = server.received.filter { it.path == "/api/driver/v1/accept" }.map { it.body }

    /** Ride 102 (metered, car type 1) as an FCM data message with status "0". */
    private fun pushMeteredRide() {
        // Ride type openRide and no destination fields: the screen shows the metered-ride text and
        // hides the destination row.
        val data = mapOf("status" to "0", "request_id" to "102", "ride_type" to "openRide", "car_type_id" to "1",
            "car_type_name_en" to "Economy", "car_type_name_ar" to "", "pickup_lat" to "18.079", "pickup_lng" to "-15.965",
            "pickup_address" to "Ilot K, Tevragh Zeina, Nouakchott", "time" to "now", "passenger_name" to "Sidi Mohamed",
            "passenger_phone" to "22233445566", "discount" to "20")
        // forEach(::putExtra) hands each key and value to Intent.putExtra(String, String).
        Robolectric.buildService(FcmService::class.java, Intent().apply { data.forEach(::putExtra) }).create().startCommand(0, 1)
    }

    @Test
    fun offerOverTheWebsocketCountsDownAndIsAcceptedOntoTheMap() {
        driverPersistence.currentCarType = CarTypeDto(1, "Economy", "")
        Robolectric.buildActivity(MapsActivity::class.java).setup()
        // Starting the location service from its recorded start opens the socket, over which the
        // backend offers ride 101.
        Robolectric.buildService(LocationUpdateService::class.java, locationServiceStarted()).create().startCommand(0, 1)

        val request = requestScreen()
        // The offer is stored before any button is pressed.
        assertEquals(101L, driverPersistence.incomingRequest!!.rideDs.id)
        assertEquals(listOf("Now", "Avenue Gamal Abdel Nasser, Nouakchott", "Marché Capitale, Nouakchott", "MRU 250", "Fatimetou Ahmed"),
            listOf(R.id.newRequestTime, R.id.newRequestPickupAddress, R.id.newRequestDestAddress, R.id.newRequestPrice, R.id.newRequestPassengerName)
                .map { request.text(it) })
        val countdown = request.findViewById<ProgressBar>(R.id.newRequestCountdown)
        val secondsLeft = countdown.progress
        // The progress counts down in seconds: idling the main looper 3 s lowers it by 3, for
        // example from 18 to 15.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(secondsLeft - 3, countdown.progress)

        request.findViewById<Button>(R.id.newRequestAcceptButton).performClick()
        // Accepting starts the map, which is built from that recorded start before the checks.
        val map = Robolectric.buildActivity(MapsActivity::class.java, started(MapsActivity::class.java)).setup().get()
        assertTrue(request.isFinishing)
        // Exactly one accept call was made, with accepted=true for ride 101.
        assertEquals(listOf("ride_id=101&accepted=true"), acceptCalls())
        assertEquals(TestBackend.DRIVER_1, server.state.rides.first { it.id == 101L }.driverPhone)
        assertEquals(RideStatus.accepted, driverPersistence.ongoingRide!!.status)
        assertNull(driverPersistence.incomingRequest)
        // The Delivered and Displayed logs arrive asynchronously, so the test waits for both and
        // compares them as a set, ignoring order.
        TestBackend.waitFor("request logs") { server.requestLogs.size == 2 }
        assertEquals(setOf(101L to "Delivered", 101L to "Displayed"), server.requestLogs.toSet())

        assertEquals(map.getString(R.string.accepted), map.text(R.id.textDriverCurrentStatus))
        assertEquals(map.getString(R.string.set_on_the_way), map.text(R.id.button_primary))
        assertEquals("Fatimetou Ahmed", map.text(R.id.textPassengerName))
        var googleMap: GoogleMap? = null
        (map.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { googleMap = it }
        ShadowLooper.idleMainLooper()
        // The map holds exactly these two markers, compared in the order they were added.
        assertEquals(listOf(LatLng(18.0861, -15.9785), LatLng(18.1012, -15.9496)), googleMap!!.markers.map { it.position })
    }

    @Test
    fun pushedRequestClosesOnTimeOutAndOnReject() {
        pushMeteredRide()
        val request = requestScreen()
        assertEquals(app.getString(R.string.metered_ride), request.text(R.id.newRequestPrice))
        assertEquals(View.GONE, request.findViewById<View>(R.id.newRequestDestLayout).visibility)
        // 20 s without a tap times the offer out: the screen finishes, the stored request is
        // cleared and no accept call is made.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS)
        assertTrue(request.isFinishing)
        assertNull(driverPersistence.incomingRequest)
        assertTrue(acceptCalls().isEmpty())

        // Pushing ride 102 again opens a fresh request screen.
        pushMeteredRide()
        val again = requestScreen()
        again.findViewById<Button>(R.id.newRequestRejectButton).performClick()
        // Rejecting goes through a server call, so the screen's finish is awaited.
        TestBackend.waitFor("rejected") { again.isFinishing }
        assertEquals(listOf("ride_id=102&accepted=false"), acceptCalls())
        // The backend records this driver among those who rejected ride 102.
        assertTrue(TestBackend.DRIVER_1 in server.state.rides.first { it.id == 102L }.rejectedBy)
        assertNull(driverPersistence.incomingRequest)
    }

    @Test
    fun screenClosedBeforeAPositionStopsLookingForOne() {
        val locations = app.getSystemService(LocationManager::class.java)
        // Clears every provider's last position, so the screen opens with no location.
        locations.allProviders.forEach { shadowOf(locations).setLastKnownLocation(it, null) }
        pushMeteredRide()
        val request = Robolectric.buildActivity(NewRequestActivity::class.java, started(NewRequestActivity::class.java)).setup()
        // The screen is destroyed while it still has no position.
        request.pause().stop().destroy()
        // A position appears only after the screen has closed; idling 2 s then must leave the
        // distance text at its locating state.
        TestBackend.phoneAt(app)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(app.getString(R.string.new_request_locating), request.get().text(R.id.newRequestDistance))
    }

    @Test
    fun waitingRequestOpensWhenTheMapResumesWithTheTimeLeftUntilItsWindowEnds() {
        pushMeteredRide()
        started(NewRequestActivity::class.java)
        val map = Robolectric.buildActivity(MapsActivity::class.java).setup()
        val reopened = started(NewRequestActivity::class.java)
        // Rewrites the stored request with an arrival time the given millis earlier, keeping its
        // other fields, so the offer ages without waiting.
        fun arrivedAgo(millis: Long) = driverPersistence.incomingRequest!!.let {
            driverPersistence.incomingRequest = IncomingRequestDs(it.rideDs, Date(System.currentTimeMillis() - millis), it.isNow, it.discount)
        }

        arrivedAgo(10_000)
        // Opens the screen from the start recorded after the map was set up.
        val late = requestScreen(reopened)
        assertEquals(102L, driverPersistence.incomingRequest!!.rideDs.id)
        // At 10 s after arrival, the time left is at most 10 s and still above zero, which the
        // range 1..10 allows.
        assertTrue(late.findViewById<ProgressBar>(R.id.newRequestCountdown).progress in 1..10)

        // 21 s after arrival is past the window the 20 s time-out showed.
        arrivedAgo(21_000)
        map.pause().resume()
        // Resuming the map drops the expired request and starts no request screen for it.
        assertNull(driverPersistence.incomingRequest)
        assertNull(generateSequence { shadowOf(app).nextStartedActivity }.lastOrNull { it.component?.className == NewRequestActivity::class.java.name })
    }
}
