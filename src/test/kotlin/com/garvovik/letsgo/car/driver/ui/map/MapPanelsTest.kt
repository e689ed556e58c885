/*
 * Drives MapsActivity under Robolectric against the TestBackend stub server and checks the map
 * screen's side panels: the balance header and its low-balance alert, the destination flag, prize
 * targets, the device record, the waiting-rides badge and the network card. A new stub server is
 * started for each test and stopped after it. Tests change server state inside
 * synchronized(server), then pause and resume the activity or build a new one so the screen loads
 * again. Assertions cover both the views and the requests the server recorded in server.received.
 */
package com.garvovik.letsgo.car.driver.ui.map

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonParser
import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.TestBackend
import com.garvovik.letsgo.car.driver.TestBackend.paths
import com.garvovik.letsgo.car.driver.commons.Global
import com.garvovik.letsgo.car.driver.commons.dto.CarTypeDto
import com.garvovik.letsgo.car.driver.ui.dashboard.paymentlog.PaymentLogActivity
import com.garvovik.letsgo.car.driver.ui.map.destination.DestinationSelectionActivity
import com.garvovik.letsgo.car.driver.ui.map.persistence.DriverPersistenceManagerImp
import com.garvovik.letsgo.car.driver.ui.previous_rides.PreviousRidesActivity
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import stubs.server.Target
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MapPanelsTest {
    /**
     * JUnit 4 creates a fresh instance for each test, so each test gets its own stub server and no
     * state carries between tests.
     */
    private val server = TestBackend.start()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.stop()

    /** Signs in and opens the map with location on; [carType] null leaves the driver offline. */
    private fun openMap(phone: String = TestBackend.DRIVER_1, carType: CarTypeDto? = CarTypeDto(1, "Economy", "")): ActivityController<MapsActivity> {
        // Sign-in, position and car type are prepared before setup(), which drives the activity
        // through create, start and resume in one call.
        TestBackend.signIn(server, phone)
        TestBackend.phoneAt(app, 18.08)
        // A null carType skips this write entirely, so nothing is stored for the driver here.
        carType?.let { DriverPersistenceManagerImp(app).currentCarType = it }
        return Robolectric.buildActivity(MapsActivity::class.java).setup()
    }

    /**
     * Looks up the stub's driver record by phone and throws NoSuchElementException if no driver
     * has that phone.
     */
    private fun driver(phone: String) = server.state.drivers.first { it.phone == phone }

    private fun MapsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MapsActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun MapsActivity.balanceView() =
        findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<TextView>(R.id.textBalance)

    /**
     * getMapAsync hands the GoogleMap to its callback later, so the helper waits for the callback
     * before returning the map. The fragment id defaults to the map screen's R.id.map.
     */
    private fun FragmentActivity.googleMap(fragment: Int = R.id.map): GoogleMap {
        var map: GoogleMap? = null
        (supportFragmentManager.findFragmentById(fragment) as SupportMapFragment).getMapAsync { map = it }
        TestBackend.waitFor("map") { map != null }
        return map!!
    }

    /**
     * Only androidx AlertDialogs that are still showing count, so dialogs dismissed in earlier
     * steps drop out.
     */
    private fun shownDialogs() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().filter { it.isShowing }

    /**
     * Drains the whole queue of started activities and returns the last one aimed at the given
     * class, or null. Because the queue is emptied, a second call only sees activities started
     * after the first call.
     */
    private fun started(activity: Class<*>): Intent? =
        generateSequence { shadowOf(app).nextStartedActivity }.lastOrNull { it.component?.className == activity.name }

    @Test
    fun balanceIsReadOnResumeIntoTheHeaderWhichOpensThePaymentLog() {
        val map = openMap()
        val activity = map.get()
        TestBackend.waitFor("balance") { activity.balanceView().text.isNotEmpty() }
        // The header shows the balance with two decimals, so 1500 becomes MRU 1500.00.
        assertEquals("MRU 1500.00", activity.balanceView().text.toString())

        // The balance is changed under the server lock, then the activity is paused and resumed;
        // this checks that the balance is fetched again on resume and not only at creation. 900
        // raises no alert, while 100 does in the next test.
        synchronized(server) { driver(TestBackend.DRIVER_1).balance = 900.0 }
        map.pause().resume()
        TestBackend.waitFor("new balance") { activity.balanceView().text.toString() == "MRU 900.00" }
        assertTrue(shownDialogs().isEmpty())

        activity.balanceView().performClick()
        // The payment log receives the balance as it is shown, so the extra must carry the updated
        // 900 text.
        val log = started(PaymentLogActivity::class.java)!!
        assertEquals("MRU 900.00", log.getCharSequenceExtra("balance").toString())
    }

    @Test
    fun balanceAtOrBelowTheMinimumAlertsOnEachResume() {
        // DRIVER_2 starts at 80, which is low enough to raise the alert on the first resume.
        val map = openMap(TestBackend.DRIVER_2, carType = null)
        TestBackend.waitFor("alert") { shownDialogs().any { it.message() == app.getString(R.string.low_balance_message) } }
        assertEquals("MRU 80.00", map.get().balanceView().text.toString())
        // Dismissing these first means the next wait only matches a dialog raised by the second
        // resume.
        shownDialogs().forEach { it.dismiss() }

        // A balance of 100 is still treated as low, so the alert must show again after the second
        // resume.
        synchronized(server) { driver(TestBackend.DRIVER_2).balance = 100.0 }
        map.pause().resume()
        TestBackend.waitFor("second alert") { shownDialogs().any { it.message() == app.getString(R.string.low_balance_message) } }
    }

    @Test
    fun failedBalanceLoadShowsAnError() {
        val map = openMap(carType = null)
        // The first load has to finish against the stub before the base URL is swapped; otherwise
        // it would go to the failing server instead.
        TestBackend.waitFor("balance") { map.get().balanceView().text.isNotEmpty() }
        // A throwaway server that answers every request with status 500.
        val failing = MockWebServer().apply { dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(500)
        } }
        // Pointing the shared persistence at the failing server makes the balance load on the next
        // resume fail, which must show the unknown_error toast.
        Global.persistence.baseUrl = failing.url("/").toString()
        map.pause().resume()
        TestBackend.waitFor("error") { ShadowToast.showedToast(app.getString(R.string.unknown_error)) }
        failing.shutdown()
    }

    /**
     * Returns null when the dialog has no standard message view.
     */
    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)?.text?.toString()

    /** Taps the set button, picks [button] on the selection screen and hands its result back. */
    private fun chooseDestination(activity: MapsActivity, button: Int, point: LatLng? = null) {
        TestBackend.waitFor("set button") { activity.shown(R.id.driverDestinationSetButton) }
        assertEquals("Set my destination (10.0%)", activity.text(R.id.driverDestinationSetButton))
        activity.findViewById<Button>(R.id.driverDestinationSetButton).performClick()
        val request = started(DestinationSelectionActivity::class.java)!!
        // The selection screen is built from the exact intent that MapsActivity started, so it
        // sees the same extras.
        val selection = Robolectric.buildActivity(DestinationSelectionActivity::class.java, request).setup().get()
        // Runs posted main-thread work before the camera is moved.
        ShadowLooper.idleMainLooper()
        // The camera target, at zoom 14, stands for the picked point, because the test later
        // expects a marker there. With no point, the camera is left as it is.
        point?.let { selection.googleMap(R.id.promoLockMapFragment).moveCamera(CameraUpdateFactory.newLatLngZoom(it, 14f)) }
        selection.findViewById<Button>(button).performClick()
        // The result code and intent are read only after the selection screen finishes.
        TestBackend.waitFor("selection closed") { selection.isFinishing }
        // The two activities are built separately, so the selection result is delivered to
        // MapsActivity by hand.
        shadowOf(activity).receiveResult(request, shadowOf(selection).resultCode, shadowOf(selection).resultIntent)
    }

    @Test
    fun destinationPointIsSetFromTheSelectionScreenAndCleared() {
        val activity = openMap().get()
        chooseDestination(activity, R.id.setLocationLockButton, LatLng(18.1, -15.95))
        TestBackend.waitFor("set panel") { activity.shown(R.id.driverDestinationSetLayout) }
        assertTrue(activity.googleMap().markers.any { it.position == LatLng(18.1, -15.95) })
        // The stub records both the active flag and the destination pair, here (18.1, -15.95).
        assertEquals(true to (18.1 to -15.95), driver(TestBackend.DRIVER_1).let { it.flagActive to it.flagDest })

        activity.findViewById<Button>(R.id.driverDestinationClearButton).performClick()
        TestBackend.waitFor("set button again") { activity.shown(R.id.driverDestinationSetButton) }
        assertTrue(!activity.shown(R.id.driverDestinationSetLayout) && !driver(TestBackend.DRIVER_1).flagActive)
        // Exactly two flag/set calls are expected, the set and then the clear. isActive is read
        // from each JSON body as a string.
        assertEquals(listOf("true", "false"), server.received.filter { it.path.endsWith("flag/set") }
            .map { JsonParser.parseString(it.body).asJsonObject["isActive"].asString })
    }

    /**
     * Finds the showing dialog that contains the given view id, which tells the claim and
     * new-target dialogs apart by their buttons.
     */
    private fun dialogWith(id: Int) = shownDialogs().firstOrNull { it.findViewById<View>(id) != null }

    /**
     * Returns the targetId of every set_target_seen call, in order, so duplicate reports would
     * show up.
     */
    private fun seenTargetIds() = server.received.filter { it.path.endsWith("set_target_seen") }
        .map { JsonParser.parseString(it.body).asJsonObject["targetId"].asLong }

    @Test
    fun prizeIsClaimedThenTheNewTargetIsShownOnceAndMarkedSeen() {
        val activity = openMap(TestBackend.DRIVER_2, carType = null).get()
        // DRIVER_2 opens with reached target 2 still unclaimed, so the claim dialog comes first.
        TestBackend.waitFor("claim dialog") { dialogWith(R.id.claimButton) != null }
        val claim = dialogWith(R.id.claimButton)!!
        assertEquals("200.0 MRU", claim.findViewById<TextView>(R.id.prizeAmountText)!!.text.toString())
        assertEquals("Target reached! Claim your 200 MRU prize", claim.findViewById<TextView>(R.id.prizeMessage)!!.text.toString())
        claim.findViewById<Button>(R.id.claimButton)!!.performClick()

        // The three conditions are waited on together: target 2 claimed, the new-target dialog
        // open and the claim dialog gone.
        TestBackend.waitFor("claimed, new target dialog") {
            server.state.driverTargets.first { it.id == 2L }.isClaimed && dialogWith(R.id.doneButton) != null && dialogWith(R.id.claimButton) == null
        }
        // The 200 prize is added to the 80 balance: 80 + 200 = 280.
        assertEquals(280.0, driver(TestBackend.DRIVER_2).balance, 0.0)
        val newTarget = dialogWith(R.id.doneButton)!!
        // The new target's prize is shown as ?? MRU rather than as a number.
        assertEquals("?? MRU", newTarget.findViewById<TextView>(R.id.prizeAmountText)!!.text.toString())
        newTarget.findViewById<Button>(R.id.doneButton)!!.performClick()
        // Done marks target 3 as seen. The idle then lets the dialog close before the test checks
        // that it is gone.
        TestBackend.waitFor("seen") { 3L in driver(TestBackend.DRIVER_2).seenTargets }
        ShadowLooper.idleMainLooper()
        assertNull(dialogWith(R.id.doneButton))
        // Only target 3 is reported, and only once; the claimed target 2 is never marked seen.
        assertEquals(listOf(3L), seenTargetIds())

        // One row is shown for the current target, with its ride total and the same ?? prize text.
        val rows = activity.findViewById<android.widget.LinearLayout>(R.id.targets_layout)
        assertEquals(1, rows.childCount)
        assertEquals("10", rows.getChildAt(0).findViewById<TextView>(R.id.text_rides_total).text.toString())
        assertEquals("??", rows.getChildAt(0).findViewById<TextView>(R.id.prize_amount).text.toString())
    }

    @Test
    fun newTargetsOpenOneDialogEachInTurn() {
        // Clearing seenTargets makes target 1 new again for DRIVER_1. Target 4 is added with a
        // window from now to 86_400_000 ms, which is 24 hours, later.
        synchronized(server) {
            driver(TestBackend.DRIVER_1).seenTargets.clear()
            server.state.targets += Target(4, 1, 1440, 100.0, 1000.0, 2, 0, false, "Two rides today", null)
                .apply { startTime = System.currentTimeMillis(); endTime = startTime + 86_400_000 }
        }
        openMap(carType = null)
        // Each round expects exactly one dialog showing, so the second target's dialog must wait
        // until the first is done. The messages must appear in this order.
        for (message in listOf("Complete 5 rides this week and earn 500 MRU", "Two rides today")) {
            TestBackend.waitFor(message) { shownDialogs().size == 1 && dialogWith(R.id.doneButton) != null }
            val dialog = dialogWith(R.id.doneButton)!!
            assertEquals(message, dialog.findViewById<TextView>(R.id.newTargetMessage)!!.text.toString())
            dialog.findViewById<Button>(R.id.doneButton)!!.performClick()
            ShadowLooper.idleMainLooper()
        }
        // Both targets end up seen, and the calls arrive in the order 1, then 4.
        TestBackend.waitFor("seen") { driver(TestBackend.DRIVER_1).seenTargets == setOf(1L, 4L) }
        assertTrue(shownDialogs().isEmpty())
        assertEquals(listOf(1L, 4L), seenTargetIds())
    }

    /**
     * Takes the last path segment of each recorded /device/ call, such as get_latest or upsert.
     */
    private fun devicePaths() = server.paths().filter { "/device/" in it }.map { it.substringAfterLast('/') }

    @Test
    fun missingDeviceRecordIsUpserted() {
        // With no stored device record, the app reads the latest record, finds none and upserts
        // one built from this device.
        openMap(carType = null)
        TestBackend.waitFor("device") { driver(TestBackend.DRIVER_1).device != null }
        val device = driver(TestBackend.DRIVER_1).device!!
        // robolectric is the model that the Robolectric runtime reports for the device.
        assertEquals(listOf("device-1", "robolectric", "1"), listOf("deviceUuid", "model", "appVersion").map { device[it].asString })
        assertEquals(listOf("get_latest", "upsert"), devicePaths())
    }

    @Test
    fun deviceRecordIsReplacedOnlyOnceADayOld() {
        // Stores a device record whose lastUpdated lies the given number of hours in the past, in
        // milliseconds.
        fun storeDevice(hoursAgo: Long) = synchronized(server) {
            driver(TestBackend.DRIVER_1).device = JsonParser.parseString("""{"id": 7, "driverId": 1, "deviceUuid": "device-1",
                "model": "old", "manufacturer": "m", "currentOs": "9", "appVersion": "1",
                "lastUpdated": {"milliSeconds": ${System.currentTimeMillis() - Duration.ofHours(hoursAgo).toMillis()}}}""").asJsonObject
        }
        // The record is 23 hours old, so the first open only reads it and must not replace it.
        storeDevice(23)
        val first = openMap(carType = null).get()
        // Waiting on the balance as well gives the first open time to finish its device check
        // before the record is changed.
        TestBackend.waitFor("balance") { first.balanceView().text.isNotEmpty() && devicePaths().isNotEmpty() }
        // The record is now 25 hours old, so a second MapsActivity must read it and then upsert,
        // for three device calls in total.
        storeDevice(25)
        Robolectric.buildActivity(MapsActivity::class.java).setup()
        TestBackend.waitFor("upsert") { "upsert" in devicePaths() }
        assertEquals(listOf("get_latest", "get_latest", "upsert"), devicePaths())
        // The upsert replaced the old model value with this device's model.
        assertEquals("robolectric", driver(TestBackend.DRIVER_1).device!!["model"].asString)
    }

    @Test
    fun waitingRidesBadgeShowsTheCountAndOpensTheList() {
        val activity = openMap().get()
        // The stub has one waiting ride, so the badge must show 1.
        TestBackend.waitFor("badge") { activity.shown(R.id.incomingRidesNotificationTextView) }
        assertEquals("1", activity.text(R.id.incomingRidesNotificationTextView))
        // The count comes from a rides_list call whose body is get_previous=false.
        assertTrue(server.received.any { it.path.endsWith("rides_list") && it.body == "get_previous=false" })
        activity.findViewById<View>(R.id.incomingRidesTextView).performClick()
        // show_previous_requests must be false. The default is true, so a missing extra fails the
        // check.
        assertEquals(false, started(PreviousRidesActivity::class.java)!!.getBooleanExtra("show_previous_requests", true))
    }

    @Test
    fun networkCardShowsALostConnectionAndFadesOnceBack() {
        val activity = openMap(carType = null).get()
        val card = activity.findViewById<View>(R.id.networkStatusCardView)
        // Sends the legacy CONNECTIVITY_ACTION broadcast with a Wi-Fi NetworkInfo in the given
        // state, marked connected only for CONNECTED. It then runs the main looper so receivers
        // handle the broadcast.
        fun connectivity(state: NetworkInfo.DetailedState) {
            val info = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, state == NetworkInfo.DetailedState.CONNECTED)
            app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info))
            ShadowLooper.idleMainLooper()
        }
        assertTrue(!activity.shown(R.id.networkStatusCardView))
        connectivity(NetworkInfo.DetailedState.DISCONNECTED)
        assertTrue(activity.shown(R.id.networkStatusCardView))
        assertEquals(app.getString(R.string.network_status_disconnected), activity.text(R.id.networkStatusTextView))

        // Right after reconnecting, the card shows connected at full opacity. After 4 seconds of
        // looper time it has faded to alpha 0.
        connectivity(NetworkInfo.DetailedState.CONNECTED)
        assertEquals(app.getString(R.string.connected), activity.text(R.id.networkStatusTextView))
        assertEquals(1f, card.alpha)
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(0f, card.alpha)
    }

    @Test
    fun flagWithoutPointIsShownAsSet() {
        val activity = openMap().get()
        // The flag-only button returns no point. The flag is then active with a null destination,
        // and the set panel replaces the set button.
        chooseDestination(activity, R.id.setFlagOnlyButton)
        TestBackend.waitFor("set panel") { activity.shown(R.id.driverDestinationSetLayout) }
        assertTrue(!activity.shown(R.id.driverDestinationSetButton))
        assertEquals(true to null, driver(TestBackend.DRIVER_1).let { it.flagActive to it.flagDest })
    }
}
