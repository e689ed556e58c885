/*
 * Tests the email sign-in screen against the backend. signIn fills both fields and clicks login.
 * click idles the main looper so that work posted by a click runs before the next assert, and
 * latestAlert waits for the current AlertDialog and returns it. The tests cover a sign-in that
 * opens the map, wrong credentials, a server version that forces an update, and the
 * forgotten-password and terms links.
 */
package com.garvovik.letsgo.car.driver.ui.login

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.TestBackend
import com.garvovik.letsgo.car.driver.TestBackend.paths
import com.garvovik.letsgo.car.driver.commons.Global
import com.garvovik.letsgo.car.driver.ui.map.MapsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EmailSignInTest {
    private val server = TestBackend.start()
    /**
     * Built at field initialisation, after the server on the line above, so each test gets a fresh
     * activity paired with a fresh backend.
     */
    private val activity = Robolectric.buildActivity(OldLoginActivity::class.java, Intent(RuntimeEnvironment.getApplication(), OldLoginActivity::class.java)).setup().get()
    private val app = shadowOf(RuntimeEnvironment.getApplication())

    @After
    fun stop() = server.stop()

    private fun signIn(email: String, password: String) {
        activity.findViewById<EditText>(R.id.email).setText(email)
        activity.findViewById<EditText>(R.id.password).setText(password)
        click(activity.findViewById(R.id.login_button))
    }

    private fun click(view: View) {
        view.performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun latestAlert(): AlertDialog {
        TestBackend.waitFor("dialog") { ShadowDialog.getLatestDialog() != null }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun emailAndPasswordReachTheMapSignedIn() {
        // A mixed-case email is typed in, yet both stored values below come back lowercased.
        signIn("Amadou.Ba@drivers.example", "amadou-pass")
        TestBackend.waitFor("map") { app.peekNextStartedActivity() != null }
        assertEquals(MapsActivity::class.java.name, app.nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
        assertTrue(Global.persistence.isLoggedIn)
        assertEquals("amadou.ba@drivers.example", Global.persistence.identity!!.email)
        assertEquals("amadou.ba@drivers.example", Global.persistence.cachedLoggedInUsername)
        // Exactly two requests are made, in order: the token request, then login. The backend's
        // stored push token still matches persistence, so the token travels with one of these two.
        assertEquals(listOf("/oauth/token/driver", "/api/driver/v1/login"), server.paths())
        // The token request body carries only the app's version code, which the outdated-version
        // test sets the server's limits above.
        assertEquals("version_code=1", server.received[0].body)
        val fcmToken = synchronized(server) { server.state.drivers.first { it.phone == TestBackend.DRIVER_1 }.fcmToken }
        assertEquals(Global.persistence.fcmToken!!, fcmToken)
    }

    @Test
    fun wrongCredentialsAreRefused() {
        signIn("amadou.ba@drivers.example", "wrong-pass")
        TestBackend.waitFor("refusal") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.no_account_with_credentials), ShadowToast.getTextOfLatestToast())
        assertFalse(Global.persistence.isLoggedIn)
        // Refusal happens at the token step, so login is never called.
        assertEquals(listOf("/oauth/token/driver"), server.paths())
        assertEquals(null, app.nextStartedActivity)
    }

    @Test
    fun outdatedVersionAsksForAnUpdate() {
        // Raising both latest and minSupported to 2 puts version code 1 below the minimum. The
        // token step is still called, but login is not.
        synchronized(server) { server.state.version.apply { latest = 2; minSupported = 2 } }
        signIn("amadou.ba@drivers.example", "amadou-pass")
        val dialog = latestAlert()
        assertEquals(activity.getString(R.string.outdated_version_message), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertFalse(Global.persistence.isLoggedIn)
        assertEquals(listOf("/oauth/token/driver"), server.paths())
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE))
        // The positive button opens the store page for this package.
        assertEquals("market://details?id=${activity.packageName}", app.nextStartedActivity.dataString)
    }

    @Test
    fun forgottenPasswordAndTermsLinks() {
        click(activity.findViewById(R.id.forgetPassword))
        // The positive button of the forgotten-password alert dials the support number.
        click(latestAlert().getButton(DialogInterface.BUTTON_POSITIVE))
        val dial = app.nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:5550100", dial.dataString)

        click(activity.findViewById(R.id.termsAndConditions))
        val terms = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, terms.action)
        assertEquals("https://privacy-policy.example/", terms.dataString)
    }
}
