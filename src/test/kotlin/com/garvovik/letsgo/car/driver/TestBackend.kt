package com.garvovik.letsgo.car.driver

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import com.garvovik.letsgo.car.driver.commons.Global
import com.garvovik.letsgo.car.driver.ui.login.otp.RequestCodeForLoggingAndRegisteringController
import com.garvovik.letsgo.car.driver.ui.login.otp.VerificationForLoggingAndRegistrationController
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.server.BackendServer

/** Test support: the backend stand-in on a free port with the app pointed at it. */
object TestBackend {
    const val DRIVER_1 = "22236123456"
    const val DRIVER_2 = "22246987654"

    fun start(withPartner: Boolean = false): BackendServer =
        BackendServer.start(withPartner = withPartner).also { Global.persistence.baseUrl = it.baseUrl }

    /** Signs the driver in through the app's own server calls, as the code screen does. */
    fun signIn(server: BackendServer, phone: String = DRIVER_1) = runBlocking {
        val caller = Global.serverCaller
        caller.requestCode(RequestCodeForLoggingAndRegisteringController.RequestDto(phone))
        val code = server.lastCode(phone)!!
        val token = caller.verifyCode(VerificationForLoggingAndRegistrationController.RequestDto(phone, code)).token!!
        Global.persistence.isLoggedIn = true
        Global.persistence.accessToken = token
        Global.persistence.identity = caller.login("fcm-test-token").driverDto
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    fun waitFor(what: String = "condition", timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** What a phone has and Robolectric leaves out: a device id, location allowed, GPS on at a position. */
    fun phoneAt(app: Application, lat: Double = 18.09, lng: Double = -15.97) {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng })
    }

    /** Waits until the app has started an intent that matches, and returns the last such. */
    fun waitForStarted(what: String, next: () -> Intent?, match: (Intent) -> Boolean): Intent {
        var found: Intent? = null
        waitFor(what) { found = generateSequence(next).lastOrNull(match); found != null }
        return found!!
    }

    fun startedActivity(app: Application, activity: Class<*>) =
        waitForStarted(activity.simpleName, shadowOf(app)::getNextStartedActivity) { it.component?.className == activity.name }

    fun startedLocationService(app: Application) =
        waitForStarted("location service", shadowOf(app)::getNextStartedService) { it.getBooleanExtra("start", false) }

    fun BackendServer.paths() = received.map { it.path.substringBefore('?') }
}
