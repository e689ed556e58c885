/*
 * Adapts a Retrofit callback for the payment log. A transport failure goes to onConnectionError,
 * and a received body has its payments passed to onPaymentDataLoaded.
 */
package com.garvovik.letsgo.car.driver.ui.dashboard.paymentlog

import com.garvovik.letsgo.car.driver.network.NetworkInteractor
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PaymentLogProcessor(val onPaymentDataLoaded: (List<PaymentLogDto>) -> Unit,
                          val interactor: NetworkInteractor) : Callback<PaymentLogResponse> {
    override fun onFailure(call: Call<PaymentLogResponse>, t: Throwable) {
        interactor.onConnectionError()
    }

    override fun onResponse(call: Call<PaymentLogResponse>, response: Response<PaymentLogResponse>?) {
        // A null response or body is reported as an unknown error, without onPaymentDataLoaded.
        val body = response?.body() ?: return interactor.onUnknownError()
        // The body's BasicResponse status isn't checked, so any returned payments are forwarded.
        onPaymentDataLoaded(body.payments)
    }
}
