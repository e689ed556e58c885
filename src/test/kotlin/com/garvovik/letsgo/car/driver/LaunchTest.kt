/*
 * Robolectric test that the launcher named in the manifest opens the sign-in screen. It checks
 * that the application class is DriverApp and that the launch intent resolves to LoginOtpActivity.
 * It then builds that activity with the intent and checks that the country picker, phone field,
 * terms box and sign-up button are visible and of the right widget types, and that the button has
 * text.
 */
package com.garvovik.letsgo.car.driver

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import com.garvovik.letsgo.car.driver.ui.login.otp.LoginOtpActivity
import com.hbb20.CountryCodePicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launcherFromManifestShowsSignInScreen() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is DriverApp)
        // The !! makes a missing launcher activity fail the test with a NullPointerException.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginOtpActivity::class.java.name, launch.component!!.className)

        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        // setup runs create, start, postCreate, resume and visible, so the layout is inflated and
        // attached before the views are read.
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()

        listOf(R.id.countryCodePicker, R.id.phoneNumberLoginEditText, R.id.termsCheckBox, R.id.signUpButton)
            .forEach { assertEquals(View.VISIBLE, activity.findViewById<View>(it).visibility) }
        // The widget-type checks tell a layout that swapped a view type from one that only kept
        // the ids.
        assertTrue(activity.findViewById<View>(R.id.countryCodePicker) is CountryCodePicker)
        assertTrue(activity.findViewById<View>(R.id.phoneNumberLoginEditText) is EditText)
        assertTrue(activity.findViewById<View>(R.id.termsCheckBox) is CheckBox)
        assertTrue(activity.findViewById<Button>(R.id.signUpButton).text.isNotBlank())
    }
}
