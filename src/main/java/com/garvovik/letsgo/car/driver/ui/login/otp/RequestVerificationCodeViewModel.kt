/*
 * Checks a phone number, stores it and asks the server through serverCaller to send a verification
 * code. Observers learn the outcome through LiveData: loading brackets the call, showError carries
 * a string resource id, and one of two one-shot events says whether the number belongs to an
 * existing account or a new one.
 */
package com.garvovik.letsgo.car.driver.ui.login.otp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.commons.ServerCaller
import com.garvovik.letsgo.car.driver.commons.SingleLiveEvent
import com.garvovik.letsgo.car.driver.commons.makeNetworkCall
import com.garvovik.letsgo.car.driver.network.BasicResponse

class RequestVerificationCodeViewModel(application: Application, val serverCaller: ServerCaller)
    : AndroidViewModel(application) {

    var enteredPhoneNumber: String? = null
    val loading = MutableLiveData<Boolean>()
    val showError = SingleLiveEvent<Int>()
    val verifiedHasAccount = SingleLiveEvent<Boolean>()
    val verifiedNewAccount = SingleLiveEvent<Boolean>()

    fun onPhoneNumberEntered(phoneNumber: String) {
    }

    fun requestVerificationCode(phoneNumber: String) {
        // Empty or whitespace-only input fails before any request and leaves enteredPhoneNumber
        // unchanged.
        if (phoneNumber.isBlank()) {
            showError.value = R.string.invalid_phone
            return
        }
        // This is stored before the request, so it keeps the number even if the call then fails.
        enteredPhoneNumber = phoneNumber
        makeNetworkCall({
            loading.value = true
        }, {
            loading.value = false
        }, {
            showError.value = R.string.connection_error
        }) {
            val requestDto = RequestCodeForLoggingAndRegisteringController.RequestDto(phoneNumber)
            val response = serverCaller.requestCode(requestDto)
            // Status 0: code sent for an existing account; status 1: code sent for a new account;
            // status 2: phone number rejected
            when (response.status) {
                BasicResponse.BASIC_SUCCESS -> {
                    verifiedHasAccount.postValue(true)
                }
                1 -> verifiedNewAccount.postValue(true)
                // A status that matches none of these branches fires no event.
                RequestCodeForLoggingAndRegisteringController.ResponseDto.INVALID_PHONE -> showError.postValue(R.string.invalid_phone)
            }
        }
    }
}
