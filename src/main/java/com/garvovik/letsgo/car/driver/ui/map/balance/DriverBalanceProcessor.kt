package com.garvovik.letsgo.car.driver.ui.map.balance

import com.garvovik.letsgo.car.driver.network.NetworkInteractor
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Connection failures go to the interactor; successful bodies go to the callback.
 */
class DriverBalanceProcessor (private val onBalanceLoaded: (BalanceResponse) -> Unit, private val interactor: NetworkInteractor) : Callback<BalanceResponse> {

    override fun onFailure(call: Call<BalanceResponse>, t: Throwable) {
        interactor.onConnectionError()
    }

    /**
     * A null response or a null body, as an HTTP error status gives, goes to the error handler.
     */
    override fun onResponse(call: Call<BalanceResponse>, response: Response<BalanceResponse>?) = response?.body()?.let{
        onBalanceLoaded(it)
    } ?: interactor.onUnknownError()

}
