package com.garvovik.letsgo.car.driver.ui.login.otp

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.garvovik.letsgo.car.driver.commons.ServerCaller
import com.garvovik.letsgo.car.driver.commons.SingleLiveEvent

class LoginOtpViewModel(application: Application, val serverCaller: ServerCaller) : AndroidViewModel(application) {
    var isForPhoneUpdate = false

    /**
     * Communicates whether this instance is creating a new account or logging into an existing one.
     */
    var isNewAccount: Boolean? = null

    /**
     * The user's phone number.
     */
    var phone: String? = null

    /**
     * Triggered when the user needs to provide a verification code (i.e. successfully requested the
     * code).
     */
    val navigateToVerification = SingleLiveEvent<Void>()

    /**
     * Triggered when the user needs to register.
     */
    val navigateToRegistration = MutableLiveData<Void>()


    /**
     * Values are stored before the event fires, so the verification screen finds them set when it
     * opens.
     */
    fun onPhoneSubmitted(isNewAccount: Boolean, phone: String) {
        this.isNewAccount = isNewAccount
        this.phone = phone
        navigateToVerification.call()
    }

    /**
     * Signals that the registration screen should be shown after verification.
     */
    fun onVerified() {
        // postValue works from any thread. MutableLiveData keeps the value, so an observer
        // attached later still receives it.
        navigateToRegistration.postValue(null)
    }
}
