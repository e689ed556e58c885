/*
 * Hosts the phone login screens. On a fresh start it adds the code-request fragment, and when the
 * view model fires its verification event it shows the verification fragment. It copies the
 * "updatePhoneNumber" extra into the view model. It asks for the device token and ignores any
 * failure. On every resume it leaves for the map screen once persistence reports a login.
 */
package com.garvovik.letsgo.car.driver.ui.login.otp

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer

import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.commons.Global
import com.garvovik.letsgo.car.driver.commons.utils.obtainViewModel
import com.garvovik.letsgo.car.driver.fcm.getDeviceToken
import com.garvovik.letsgo.car.driver.ui.map.MapsActivity

/**
 * The container Activity for the phone screens.
 */
class LoginOtpActivity : AppCompatActivity() {

    private val registrationViewModel: LoginOtpViewModel by lazy {
        obtainViewModel(LoginOtpViewModel::class.java)
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, not only at creation, so a login finished while this screen
        // was in the background still moves on to the map.
        navigateToMapIfLoggedIn()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_otp)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // This defaults to false when the extra is absent.
        registrationViewModel.isForPhoneUpdate = intent.getBooleanExtra("updatePhoneNumber", false)

        setupObservers()

        // After recreation the fragment manager restores the existing fragments, so adding the
        // fragment again would stack a second request-code screen.
        if (savedInstanceState == null) {
            navigateToRequestCodeWithoutBackStack()
        }

        refreshFcmTokenIfEmpty()
    }

    private fun refreshFcmTokenIfEmpty() {
        // runCatching discards any exception from getDeviceToken, so a token failure never stops
        // the screen from opening.
        kotlin.runCatching {
            getDeviceToken()
        }
    }

    private fun setupObservers() {
        registrationViewModel.navigateToVerification.observe(this, Observer {
            navigateToVerificationScreen()
        })

        registrationViewModel.navigateToRegistration.observe(this, Observer {
        })
    }

    private fun navigateToRequestCodeWithoutBackStack() {
        supportFragmentManager.beginTransaction().run {
            // No back stack entry is added here, so Back from this first screen leaves the
            // activity instead of showing an empty container.
            add(android.R.id.content, RequestVerificationCodeFragment(), "javaClass")
            commit()
        }
    }

    private fun navigateToVerificationScreen() {
        val verificationCodeFragment = VerificationCodeFragment()

        // Return to an existing verification screen if there is one on the back stack;
        // otherwise show a new one and add it to the back stack.
        if (!supportFragmentManager.popBackStackImmediate(verificationCodeFragment.javaClass.name,
                        0)) {
            supportFragmentManager.beginTransaction().run {
                replace(android.R.id.content, verificationCodeFragment)
                addToBackStack(verificationCodeFragment.javaClass.name)
                commit()
            }
        }
    }

    private fun navigateToMapIfLoggedIn() {
        if (!Global.persistence.isLoggedIn) {
            return
        }
        val intent = Intent(this, MapsActivity::class.java)
        // Finishing keeps this screen out of the back stack, so Back from the map does not return
        // to login.
        finish()
        startActivity(intent)
    }

    companion object {
        val TAG: String = LoginOtpActivity::class.java.simpleName
    }
}
