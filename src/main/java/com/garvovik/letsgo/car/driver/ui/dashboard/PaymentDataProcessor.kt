/*
 * Handles the Retrofit reply for payment info. A usable body goes to onPaymentDataLoaded, and
 * every other outcome goes to one of the interactor's error handlers.
 */
package com.garvovik.letsgo.car.driver.ui.dashboard

import com.garvovik.letsgo.car.driver.network.NetworkInteractor
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PaymentDataProcessor(val onPaymentDataLoaded: (PaymentInfoDto) -> Unit, val interactor: NetworkInteractor) :
    Callback<PaymentInfoDto> {
    /**
     * Transport failures are reported as connection errors, and the throwable is not passed on.
     */
    override fun onFailure(call: Call<PaymentInfoDto>?, t: Throwable?) {
        interactor.onConnectionError()
    }

    override fun onResponse(call: Call<PaymentInfoDto>?, response: Response<PaymentInfoDto>?) {
        // A missing response or empty body is reported as an unknown error.
        val paymentInfoDto = response?.body() ?: return interactor.onUnknownError()
        onPaymentDataLoaded(paymentInfoDto)
    }
}
