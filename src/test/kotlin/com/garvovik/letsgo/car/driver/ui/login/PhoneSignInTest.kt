/*
 * Tests phone sign-in with an SMS code on the OTP screen. requestCode picks country code 222,
 * types the local number, sets the terms box and presses sign-up. verify waits for the code screen
 * and submits a code. The tests cover a full sign-in through request_code, verify_code and login
 * to the map, and a wrong code. They also cover the checks made before any request, unticked terms
 * and a too-short number, and a number with no account, which is offered registration.
 */
package com.garvovik.letsgo.car.driver.ui.login

import android.content.DialogInterface
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.TestBackend
import com.garvovik.letsgo.car.driver.TestBackend.paths
import com.garvovik.letsgo.car.driver.commons.Global
import com.garvovik.letsgo.car.driver.ui.login.otp.LoginOtpActivity
import com.garvovik.letsgo.car.driver.ui.map.MapsActivity
import com.hbb20.CountryCodePicker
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PhoneSignInTest {
    private val server = TestBackend.start()
    private val activity = Robolectric.buildActivity(LoginOtpActivity::class.java).setup().get()

    @After
    fun stop() = server.stop()

    private fun requestCode(number: String, agree: Boolean = true) {
        activity.findViewById<CountryCodePicker>(R.id.countryCodePicker).setCountryForPhoneCode(222)
        activity.findViewById<EditText>(R.id.phoneNumberLoginEditText).setText(number)
        activity.findViewById<CheckBox>(R.id.termsCheckBox).isChecked = agree
        activity.findViewById<Button>(R.id.signUpButton).performClick()
    }

    private fun verify(code: String) {
        // The verify button is looked up until it exists, because the code views appear only after
        // the screen switches.
        TestBackend.waitFor("code screen") { activity.findViewById<Button>(R.id.verifyCodeButton) != null }
        activity.findViewById<EditText>(R.id.verificationCodeEditText).setText(code)
        activity.findViewById<Button>(R.id.verifyCodeButton).performClick()
    }

    @Test
    fun phoneAndSmsCodeReachTheMapSignedIn() {
        requestCode("36123456")
        // lastCode gives the code the backend issued for that phone, or null before any request
        // has arrived.
        TestBackend.waitFor("sms") { server.lastCode(TestBackend.DRIVER_1) != null }
        verify(server.lastCode(TestBackend.DRIVER_1)!!)

        val app = shadowOf(RuntimeEnvironment.getApplication())
        TestBackend.waitFor("map") { app.peekNextStartedActivity() != null }
        assertEquals(MapsActivity::class.java.name, app.nextStartedActivity.component!!.className)
        assertTrue(Global.persistence.isLoggedIn)
        assertEquals("amadou.ba@drivers.example", Global.persistence.identity!!.email)
        assertEquals(
            listOf("/api/public/driver/v1/verification/request_code", "/api/public/driver/v1/verification/verify_code", "/api/driver/v1/login"),
            server.paths()
        )
    }

    @Test
    fun wrongCodeIsRefusedWithTheAppsMessage() {
        requestCode("36123456")
        TestBackend.waitFor("sms") { server.lastCode(TestBackend.DRIVER_1) != null }
        // Picks whichever of 0000 and 1111 differs from the issued code, so the submitted code is
        // always wrong.
        verify(if (server.lastCode(TestBackend.DRIVER_1) == "0000") "1111" else "0000")
        TestBackend.waitFor("refusal") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.invalid_verification_code), ShadowToast.getTextOfLatestToast())
        assertFalse(Global.persistence.isLoggedIn)
    }

    @Test
    fun untickedTermsAndInvalidNumbersAreRefusedAndANewNumberIsOfferedRegistration() {
        requestCode("36123456", agree = false)
        // These refusals are read at once, without waiting, so they must be raised by the click
        // itself before any network call.
        assertEquals(activity.getString(R.string.agree_to_continue), ShadowToast.getTextOfLatestToast())
        requestCode("12")
        assertEquals(activity.getString(R.string.invalid_phone), ShadowToast.getTextOfLatestToast())
        // Neither refused attempt reached the backend.
        assertTrue(server.received.isEmpty())

        requestCode("36999999")
        TestBackend.waitFor("registration") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        // The registration prompt appends the full number: country code 222, then 36999999.
        assertEquals(activity.getString(R.string.new_registration_message) + "\n22236999999", message)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Accepting registration leads to the same code screen a known number reaches.
        TestBackend.waitFor("code screen") { activity.findViewById<Button>(R.id.verifyCodeButton) != null }
    }
}
