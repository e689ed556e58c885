package com.garvovik.letsgo.car.driver.ui.map

import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.TestBackend
import com.garvovik.letsgo.car.driver.TestBackend.paths
import com.garvovik.letsgo.car.driver.commons.dto.CarTypeDto
import com.garvovik.letsgo.car.driver.ui.map.persistence.DriverPersistenceManagerImp
import com.garvovik.letsgo.car.driver.ui.map.service.AutoStart
import com.garvovik.letsgo.car.driver.ui.map.service.LocationUpdateService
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

@RunWith(RobolectricTestRunner::class)
class MapsOnlineTest {
    private val server = TestBackend.start()
    private val app = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms

    @Before
    fun signedInWithPosition() {
        TestBackend.signIn(server)
        TestBackend.phoneAt(app)
    }

    @After
    fun stop() = server.stop()

    private fun activeCalls() = server.received.filter { it.path == "/api/driver/v1/active" }.map { it.body }

    private fun startedServices() = generateSequence { shadowOf(app).nextStartedService }
        .filter { it.component?.className == LocationUpdateService::class.java.name }.map { it.getBooleanExtra("start", false) }.toList()

    private fun confirmLatestDialog() {
        ShadowDialog.getLatestDialog().findViewById<Button>(android.R.id.button1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun switchGoesOnlineWithPositionAndCarTypeThenOfflineAfterConfirming() {
        ShadowSettings.setCanDrawOverlays(false)
        val map = Robolectric.buildActivity(MapsActivity::class.java).setup().get()
        val switch = map.findViewById<SwitchButton>(R.id.active_switch)
        TestBackend.waitFor("offline at start") { activeCalls().size == 1 }
        startedServices()

        switch.performClick()
        confirmLatestDialog()
        val overlay = generateSequence { shadowOf(map).nextStartedActivityForResult }
            .first { it.intent.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION }
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(map).receiveResult(overlay.intent, Activity.RESULT_OK, null)

        TestBackend.waitFor("online") { alarms.isNotEmpty() }
        assertTrue(switch.isChecked)
        assertEquals("is_active=true&is_manual=true&lat=18.09&lng=-15.97&car_type_id=1&request_id=-1",
            activeCalls().last().substringBefore("&fcm_token"))
        assertTrue("/api/driver/v1/car_types/get" in server.paths())
        assertEquals(1, DriverPersistenceManagerImp(app).currentCarType.id)
        assertEquals(true, startedServices().last())
        assertEquals(60_000L, alarms.single().interval)

        switch.performClick()
        assertEquals(map.getString(R.string.disable_active_dialog),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text)
        confirmLatestDialog()
        TestBackend.waitFor("offline") { activeCalls().size == 3 }
        assertTrue(activeCalls().last().startsWith("is_active=false&is_manual=true"))
        assertFalse(switch.isChecked)
        assertEquals(listOf(false), startedServices())
        assertTrue(alarms.isEmpty())
        assertTrue(DriverPersistenceManagerImp(app).currentCarType.id < 0)
    }

    @Test
    fun driverWithAnOptionalCarTypeChoosesTheRideTypesBeforeGoingOnline() {
        TestBackend.signIn(server, TestBackend.DRIVER_2)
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

        dialog.findViewById<Button>(android.R.id.button2).performClick()
        TestBackend.waitFor("online") { activeCalls().size == 2 }
        assertTrue(activeCalls().last(), "is_active=true&" in activeCalls().last() && "&car_type_id=2&" in activeCalls().last())
    }

    @Test
    fun bootAlarmKeepsTheOnlineDriverReportedUntilStopped() {
        DriverPersistenceManagerImp(app).currentCarType = CarTypeDto(1, "Economy", "")
        AutoStart().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(60_000L, alarms.single().interval)
        startedServices()
        alarms.single().operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val start = generateSequence { shadowOf(app).nextStartedService }.last()
        assertTrue(start.getBooleanExtra("start", false))

        val controller = Robolectric.buildService(LocationUpdateService::class.java, start).create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        assertEquals(app.getString(R.string.driver_active_notification_message, "Economy"),
            service.lastForegroundNotification.extras.getString("android.text"))
        TestBackend.waitFor("position and websocket") { activeCalls().isNotEmpty() && server.received.any { it.method == "WS" } }
        assertEquals("is_active=true&is_manual=false&lat=18.09&lng=-15.97&car_type_id=1&request_id=-1",
            activeCalls().single().substringBefore("&fcm_token"))

        controller.withIntent(Intent().putExtra("start", false)).startCommand(0, 2)
        assertTrue(service.isForegroundStopped)
    }
}
