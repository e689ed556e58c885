/*
 * Tests the resend countdown on the code screen and the cancel button. After a code is requested,
 * the main looper is moved forward in simulated time through the 60-second countdown. A tap during
 * the countdown is ignored, and a tap after it requests a new code and restarts the countdown.
 * Cancel clears the stored access token and starts a fresh sign-in screen as a new task.
 */
package com.garvovik.letsgo.car.driver.ui.login.otp

import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.TestBackend
import com.garvovik.letsgo.car.driver.TestBackend.paths
import com.garvovik.letsgo.car.driver.commons.Global
import com.hbb20.CountryCodePicker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ResendCodeTest {
    private val server = TestBackend.start()
    private val activity = Robolectric.buildActivity(LoginOtpActivity::class.java).setup().get()
    private val requestCode = "/api/public/driver/v1/verification/request_code"

    @After
    fun stop() = server.stop()

    private fun resendText() = activity.findViewById<TextView>(R.id.resendCodeTextView)

    @Test
    fun resendAfterSixtySecondsThenCancelStartsAFreshSignIn() {
        activity.findViewById<CountryCodePicker>(R.id.countryCodePicker).setCountryForPhoneCode(222)
        activity.findViewById<EditText>(R.id.phoneNumberLoginEditText).setText("36123456")
        activity.findViewById<CheckBox>(R.id.termsCheckBox).isChecked = true
        activity.findViewById<Button>(R.id.signUpButton).performClick()
        TestBackend.waitFor("code screen") { activity.findViewById<TextView>(R.id.resendCodeTextView) != null }

        // At 59 seconds, one second is left, and the tap that follows must not send a request.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS)
        assertEquals(activity.getString(R.string.resend_code_in_1_d_seconds, 1), resendText().text)
        resendText().performClick()
        // The last second ends the countdown, and the label switches to the plain resend text.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(activity.getString(R.string.resend_code), resendText().text)
        // Still one request, which shows the tap during the countdown was ignored.
        assertEquals(listOf(requestCode), server.paths())

        resendText().performClick()
        // The restarted countdown's first tick reads 60 or 59, as the clock has moved since start() or not.
        val restarted = listOf(60, 59).map { activity.getString(R.string.resend_code_in_1_d_seconds, it) }
        TestBackend.waitFor("countdown again") { resendText().text.toString() in restarted }
        assertEquals(listOf(requestCode, requestCode), server.paths())

        // Seeded so that the empty token afterwards shows cancel cleared it.
        Global.persistence.accessToken = "left-over"
        activity.findViewById<Button>(R.id.cancelVerificationButton).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LoginOtpActivity::class.java.name, next.component!!.className)
        // NEW_TASK together with CLEAR_TASK replaces the whole back stack with the new screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
        assertEquals("", Global.persistence.accessToken)
    }
}
