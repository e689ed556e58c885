/*
 * Runs the phone-code login screen. requestVerificationCode asks the server for a code and sends
 * the phone number back through submitted. verifyCode checks the entered code, and a returned
 * token leads to login, which stores the session before it sets didLogin. Each server call runs
 * inside makeNetworkCall, whose hooks toggle loading and report a connection error, and observers
 * get every result through the LiveData fields.
 */
package com.garvovik.letsgo.car.driver.ui.login.otp

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.commons.Global
import com.garvovik.letsgo.car.driver.commons.ServerCaller
import com.garvovik.letsgo.car.driver.commons.SingleLiveEvent
import com.garvovik.letsgo.car.driver.commons.dto.CarTypeDto
import com.garvovik.letsgo.car.driver.commons.makeNetworkCall
import com.garvovik.letsgo.car.driver.fcm.getFcmToken
import com.garvovik.letsgo.car.driver.network.BasicResponse
import com.garvovik.letsgo.car.driver.ui.map.persistence.DriverPersistenceManager
import com.garvovik.letsgo.car.driver.ui.map.persistence.OngoingRideStatus

class VerificationCodeViewModel(
    application: Application,
    val serverCaller: ServerCaller,
    val driverPersistenceManager: DriverPersistenceManager
) : AndroidViewModel(application) {
    val verified = MutableLiveData<Boolean>()
    val onPhoneUpdated = MutableLiveData<Boolean>()
    val didLogin = MutableLiveData<Boolean>()
    val wrongCode = MutableLiveData<Boolean>()
    val loading = MutableLiveData<Boolean>()
    /**
     * showError carries a string resource id and submitted carries the phone number; both are
     * SingleLiveEvent, unlike the MutableLiveData flags above.
     */
    val showError = SingleLiveEvent<Int>()
    val submitted = SingleLiveEvent<String>()

    fun requestVerificationCode(phoneNumber: String) {
        makeNetworkCall({
            loading.value = true
        }, {
            loading.value = false

        }, {
            showError.value = R.string.connection_error

        }) {
            val requestDto = RequestCodeForLoggingAndRegisteringController.RequestDto(
                phoneNumber
            )
            val responseDto = serverCaller.requestCode(requestDto)
            // 0: code sent, 2: invalid phone number
            when (responseDto.status) {
                BasicResponse.BASIC_SUCCESS -> {
                    // The body uses postValue, which LiveData allows from any thread, whereas the
                    // hook lambdas assign value directly.
                    submitted.postValue(phoneNumber)

                }
                RequestCodeForLoggingAndRegisteringController.ResponseDto.INVALID_PHONE -> {
                    showError.postValue(R.string.invalid_phone)
                }
            }
        }
    }

    fun verifyCode(phone: String, code: String) {
        makeNetworkCall({
            loading.value = true
        }, {
            loading.value = false
        }, {
            showError.value = R.string.connection_error
        }) {
            val requestDto = VerificationForLoggingAndRegistrationController.RequestDto(
                phone, code
            )
            val responseDto = serverCaller.verifyCode(requestDto)
            when (responseDto.status) {
                BasicResponse.BASIC_SUCCESS -> {
                    val token = responseDto.token
                    // A success without a token clears wrongCode with null and sets verified; a
                    // success with a token goes on to login instead.
                    if (token == null) {
                        wrongCode.postValue(null)
                        verified.postValue(true)

                    } else {
                        login(token)
                    }
                }
                // Only this status sets wrongCode to true; any other status posts nothing.
                VerificationForLoggingAndRegistrationController.ResponseDto.WRONG_CODE -> {
                    wrongCode.postValue(true)
                }
            }
        }
    }

    fun updatePhone(phone: String, code: String) {

    }

    /**
     * Suspends for the FCM token first, so it is known before any persisted value changes.
     */
    private suspend fun login(token: String) {
        val fcmToken = getFcmToken()

        // The access token is persisted before serverCaller.login runs; refreshToken is blanked
        // because the verify response carries none. The state says logged in only once login
        // has answered, so a failed call leaves the driver signed out.
        val persistenceManager = Global.persistence
        persistenceManager.accessToken = token
        persistenceManager.refreshToken = ""

        val responseDto = serverCaller.login(fcmToken)
        persistenceManager.isLoggedIn = true
        persistenceManager.identity = responseDto.driverDto
        // Car type is reset to inactive and ride status to noRide, clearing driver state held in
        // the separate driverPersistenceManager.
        driverPersistenceManager.currentCarType = CarTypeDto.inactive
        driverPersistenceManager.ongoingRideStatus = OngoingRideStatus.noRide
        // If the response has no driverDto, identity becomes null and the cached username falls
        // back to an empty string.
        persistenceManager.cachedLoggedInUsername = responseDto.driverDto?.email ?: ""
        didLogin.postValue(true)

    }

}
