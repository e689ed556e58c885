package com.garvovik.letsgo.car.driver.network

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

abstract class BaseResponseProcessor<T : BasicResponse>(private val interactor: NetworkInteractor) : Callback<T> {
    override fun onResponse(call: Call<T>, response: Response<T>) {
        if (response.code() == 401) {
            interactor.onUnauthorized()
        }
        // Any other non-2xx reply stops here and reaches neither onSuccess nor the interactor.
        if (!response.isSuccessful) return
        val status = response.body()?.status
        // Status codes 0..9 are successful; anything else, including a missing body, is an error
        when (status) {
            // Status 11 is the only status that reports an invalid request.
            11 -> interactor.invalidRequest()
            12 -> interactor.onUnknownError()
            in 0..9 -> onSuccess(response)
            else -> interactor.onUnknownError()
        }
    }

    /**
     * Transport failures go to the interactor unless a subclass overrides this.
     */
    override fun onFailure(call: Call<T>, t: Throwable) {
        interactor.onConnectionError()
    }

    abstract fun onSuccess(response: Response<T>)
}
