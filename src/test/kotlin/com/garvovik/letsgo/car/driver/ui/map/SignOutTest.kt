/*
 * Robolectric tests for each way a session ends: the drawer's logout item, a status 11 push over
 * the websocket or FCM, and an expired token that the refresh call cannot renew. Each must end on
 * the sign-in screen with the stored account cleared. Every test finishes through
 * assertSignedOutToFreshSignIn, which first waits for the LoginOtpActivity start and only then
 * checks persistence, so the stored state is read after the screen change has been seen.
 */
package com.garvovik.letsgo.car.driver.ui.map

import android.app.Activity
import android.content.Intent
import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.TestBackend
import com.garvovik.letsgo.car.driver.commons.Global
import com.garvovik.letsgo.car.driver.fcm.FcmService
import com.garvovik.letsgo.car.driver.fcm.PushMessagesHandler
import com.garvovik.letsgo.car.driver.ui.dashboard.DashboardActivity
import com.garvovik.letsgo.car.driver.ui.login.otp.LoginOtpActivity
import com.garvovik.letsgo.car.driver.ui.map.service.WebSocketClientManager
import com.garvovik.letsgo.car.driver.ui.previous_rides.PreviousRidesActivity
import com.google.android.material.navigation.NavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignOutTest {
    private val server = TestBackend.start()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.stop()

    /** Waits for a fresh sign-in screen, then checks that the stored account is gone. */
    private fun assertSignedOutToFreshSignIn() {
        // Assigned inside the wait's lambda, so it must be a var; it is non-null once waitFor
        // returns.
        var started: Intent? = null
        TestBackend.waitFor("sign-in screen") {
            // Each poll drains the recorded activity starts and keeps the first sign-in start;
            // other starts drained along the way are dropped.
            started = generateSequence { shadowOf(app).nextStartedActivity }
                .firstOrNull { it.component?.className == LoginOtpActivity::class.java.name }
            started != null
        }
        // FLAG_ACTIVITY_CLEAR_TASK clears the back stack, so Back cannot return to a signed-in
        // screen.
        assertTrue(started!!.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertFalse(Global.persistence.isLoggedIn)
        assertEquals("", Global.persistence.accessToken)
        assertNull(Global.persistence.identity)
    }

    @Test
    fun drawerLogoutSignsOut() {
        TestBackend.signIn(server)
        val map = Robolectric.buildActivity(MapsActivity::class.java).setup().get()
        // Runs the logout menu action directly, as a tap in the drawer would, without opening the
        // drawer.
        map.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_logout, 0)
        assertSignedOutToFreshSignIn()
    }

    @Test
    fun serverPushElevenSignsOutByWebsocketAndByFcm() {
        TestBackend.signIn(server)
        // Opens the socket through the manager alone, with no map or location service involved.
        WebSocketClientManager(PushMessagesHandler(app)).initWebSocket()
        server.push(TestBackend.DRIVER_1, mapOf("status" to "11"))
        assertSignedOutToFreshSignIn()

        // Signs in again because the websocket half has already signed out.
        TestBackend.signIn(server)
        Robolectric.buildService(FcmService::class.java, Intent().putExtra("status", "11")).create().startCommand(0, 1)
        assertSignedOutToFreshSignIn()
    }

    @Test
    fun expiredTokenThatRefreshCannotMendSignsOutOfEachScreen() {
        // Each screen is opened with a token the backend rejects; that screen's own call must end
        // in sign-out, and the loop signs in again before the next one.
        listOf<Class<out Activity>>(DashboardActivity::class.java, PreviousRidesActivity::class.java, MapsActivity::class.java).forEach {
            TestBackend.signIn(server)
            Global.persistence.accessToken = "expired-token"
            Robolectric.buildActivity(it).setup()
            assertSignedOutToFreshSignIn()
        }
        // A refresh with grant_type=refresh_token was tried at least once before the sign-out.
        assertTrue(server.received.any { it.path == "/oauth/token/driver" && "grant_type=refresh_token" in it.body })
    }
}
