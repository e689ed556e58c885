/*
 * Checks how MapsActivity, its services and the boot receiver take the driver online and offline.
 * Before each test, the driver is signed in with a phone position; after each test, the stub
 * server is stopped. Tests tap the active switch and answer the dialogs and permission screens it
 * opens. They then assert on three things: the /active calls recorded by the server, the
 * LocationUpdateService intents and their start extra, and the repeating alarm in the shadow
 * AlarmManager. Each request reaches the server asynchronously, so tests wait on the recorded
 * calls before asserting.
 */
package com.garvovik.letsgo.car.driver.ui.map

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.TestBackend
import com.garvovik.letsgo.car.driver.TestBackend.paths
import com.garvovik.letsgo.car.driver.commons.dto.CarTypeDto
import com.garvovik.letsgo.car.driver.ui.map.persistence.DriverPersistenceManagerImp
import com.garvovik.letsgo.car.driver.ui.map.service.AlarmService
import com.garvovik.letsgo.car.driver.ui.map.service.AutoStart
import com.garvovik.letsgo.car.driver.ui.map.service.LocationUpdateService
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.kyleduo.switchbutton.SwitchButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MapsOnlineTest {
    private val server = TestBackend.start()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so each read sees the alarms scheduled at that moment.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms

    @Before
    fun signedInWithPosition() {
        TestBackend.signIn(server)
        TestBackend.phoneAt(app)
    }

    @After
    fun stop() = server.stop()

    /**
     * Returns the bodies of the active-status calls in order; the first call comes from opening
     * the map while offline.
     */
    private fun activeCalls() = server.received.filter { it.path == "/api/driver/v1/active" }.map { it.body }

    /**
     * Drains every started service and keeps only the start extra of LocationUpdateService
     * intents. Calling it just to empty the queue makes later checks see only new starts.
     */
    private fun startedServices() = generateSequence { shadowOf(app).nextStartedService }
        .filter { it.component?.className == LocationUpdateService::class.java.name }.map { it.getBooleanExtra("start", false) }.toList()

    private fun confirmLatestDialog() {
        // button1 is the positive button. Idling afterwards runs the work that its click posts.
        ShadowDialog.getLatestDialog().findViewById<Button>(android.R.id.button1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the switch with overlays denied, confirms, grants in settings and returns [result]. */
    private fun goOnlineGrantingTheOverlay(result: Int): MapsActivity {
        // Overlays are denied first, so tapping the switch leads to the system overlay settings
        // screen. Granting before the result returns lets the flow go on whatever result code
        // comes back.
        ShadowSettings.setCanDrawOverlays(false)
        val map = Robolectric.buildActivity(MapsActivity::class.java).setup().get()
        TestBackend.waitFor("offline at start") { activeCalls().size == 1 }
        // Empties the service queue so the checks that follow see only starts caused by the
        // switch.
        startedServices()
        map.findViewById<SwitchButton>(R.id.active_switch).performClick()
        confirmLatestDialog()
        val overlay = generateSequence { shadowOf(map).nextStartedActivityForResult }
            .first { it.intent.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION }
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(map).receiveResult(overlay.intent, result, null)
        // A scheduled alarm marks that going online has finished.
        TestBackend.waitFor("online") { alarms.isNotEmpty() }
        return map
    }

    @Test
    fun switchGoesOnlineWithPositionAndCarTypeThenOfflineAfterConfirming() {
        val map = goOnlineGrantingTheOverlay(Activity.RESULT_OK)
        val switch = map.findViewById<SwitchButton>(R.id.active_switch)
        // The switch is on. The body below is compared with its fcm_token tail cut off, which
        // fixes the order and values of the other fields, such as lat 18.09 and car_type_id 1.
        assertTrue(switch.isChecked)
        assertEquals("is_active=true&is_manual=true&lat=18.09&lng=-15.97&car_type_id=1&request_id=-1",
            activeCalls().last().substringBefore("&fcm_token"))
        assertTrue("/api/driver/v1/car_types/get" in server.paths())
        assertEquals(1, DriverPersistenceManagerImp(app).currentCarType.id)
        assertEquals(true, startedServices().last())
        // There is exactly one repeating alarm, every 60_000 ms, which is one minute.
        assertEquals(60_000L, alarms.single().interval)

        switch.performClick()
        assertEquals(map.getString(R.string.disable_active_dialog),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text)
        confirmLatestDialog()
        // Three calls in total: the offline call on open, the online call, and now the offline
        // call.
        TestBackend.waitFor("offline") { activeCalls().size == 3 }
        assertTrue(activeCalls().last().startsWith("is_active=false&is_manual=true"))
        assertFalse(switch.isChecked)
        // The only service start since then is a stop with start = false, and the alarm has been
        // cancelled.
        assertEquals(listOf(false), startedServices())
        assertTrue(alarms.isEmpty())
        // Going offline clears the stored car type, which shows as a negative id.
        assertTrue(DriverPersistenceManagerImp(app).currentCarType.id < 0)
    }

    @Test
    fun overlaySettingsReturningCancelledAfterGrantingStillGoesOnline() {
        assertTrue(goOnlineGrantingTheOverlay(Activity.RESULT_CANCELED).findViewById<SwitchButton>(R.id.active_switch).isChecked)
    }

    @Test
    fun interruptedLocationRequestCountsAsDenied() {
        // Both location permissions are denied, so the map asks for them through the
        // background-location dialog.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val map = Robolectric.buildActivity(MapsActivity::class.java).setup().get()
        var googleMap: GoogleMap? = null
        (map.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { googleMap = it }
        TestBackend.waitFor("map and location dialog") {
            googleMap != null && ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.turnOnBackgroundLocationButton) != null
        }
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.turnOnBackgroundLocationButton).performClick()
        // Empty permission and result arrays are what Android delivers when a request is
        // interrupted; the activity must treat this as a denial.
        map.onRequestPermissionsResult(1, emptyArray(), IntArray(0))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(googleMap!!.isMyLocationEnabled)
        assertEquals("Please provide all permissions", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun androidTenToTwelveAsksForBackgroundLocation() {
        val sdk = Build.VERSION.SDK_INT
        // Pretends the device runs API 30 (R). The finally block restores the real level so later
        // tests are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        try {
            val map = Robolectric.buildActivity(MapsActivity::class.java).setup().get()
            // At this level, the only permission requested is background location.
            assertEquals(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), shadowOf(map).lastRequestedPermission?.requestedPermissions?.toList())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun driverWithAnOptionalCarTypeChoosesTheRideTypesBeforeGoingOnline() {
        // DRIVER_2 is signed in over the default DRIVER_1, and this test stores no car type, so
        // going online asks which ride types to serve.
        TestBackend.signIn(server, TestBackend.DRIVER_2)
        // Overlays are allowed here, so going online takes no detour through the settings screen.
        ShadowSettings.setCanDrawOverlays(true)
        val map = Robolectric.buildActivity(MapsActivity::class.java).setup().get()
        TestBackend.waitFor("offline at start") { activeCalls().size == 1 }

        map.findViewById<SwitchButton>(R.id.active_switch).performClick()
        // A progress dialog shows while the car types load; the choice comes after it.
        TestBackend.waitFor("car type choice") {
            ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text == map.getString(R.string.enable_economic_dialog)
        }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(listOf("Economy + Comfort", "Comfort"),
            listOf(android.R.id.button1, android.R.id.button2).map { dialog.findViewById<Button>(it).text.toString() })

        // button2, the Comfort choice, must send car_type_id=2.
        dialog.findViewById<Button>(android.R.id.button2).performClick()
        TestBackend.waitFor("online") { activeCalls().size == 2 }
        assertTrue(activeCalls().last(), "is_active=true&" in activeCalls().last() && "&car_type_id=2&" in activeCalls().last())
    }

    @Test
    fun bootAlarmKeepsTheOnlineDriverReportedUntilStopped() {
        // With a stored car type, the boot broadcast must schedule the repeating one-minute alarm.
        DriverPersistenceManagerImp(app).currentCarType = CarTypeDto(1, "Economy", "")
        AutoStart().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(60_000L, alarms.single().interval)
        startedServices()
        // Fires the alarm's PendingIntent by hand; it must start LocationUpdateService with start
        // = true.
        alarms.single().operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val start = generateSequence { shadowOf(app).nextStartedService }.last()
        assertTrue(start.getBooleanExtra("start", false))

        // The service is driven with that same intent, and its foreground notification names the
        // car type.
        val controller = Robolectric.buildService(LocationUpdateService::class.java, start).create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        assertEquals(app.getString(R.string.driver_active_notification_message, "Economy"),
            service.lastForegroundNotification.extras.getString("android.text"))
        TestBackend.waitFor("position and websocket") { activeCalls().isNotEmpty() && server.received.any { it.method == "WS" } }
        // A start from boot reports is_manual=false, while the switch reports is_manual=true.
        assertEquals("is_active=true&is_manual=false&lat=18.09&lng=-15.97&car_type_id=1&request_id=-1",
            activeCalls().single().substringBefore("&fcm_token"))

        // A second command with start = false must take the service out of the foreground.
        // Destroying the service must then close the driver's websocket.
        controller.withIntent(Intent().putExtra("start", false)).startCommand(0, 2)
        assertTrue(service.isForegroundStopped)
        controller.destroy()
        TestBackend.waitFor("websocket closed") { !server.socketOpen(TestBackend.DRIVER_1) }
    }

    @Test
    fun alarmServiceRestartedWithoutAnIntentSchedulesTheAlarm() {
        // Even with a null intent, as on a system restart, the service must still schedule the
        // one-minute alarm.
        val service: Service = Robolectric.buildService(AlarmService::class.java).create().get()
        service.onStartCommand(null, Service.START_FLAG_RETRY, 1)
        assertEquals(60_000L, alarms.single().interval)
    }
}
