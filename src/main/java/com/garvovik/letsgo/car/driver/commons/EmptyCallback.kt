/*
 * A Retrofit callback for BasicResponse calls in which both handlers are empty, so any response,
 * error status or thrown failure is dropped without effect.
 */
package com.garvovik.letsgo.car.driver.commons

import com.garvovik.letsgo.car.driver.network.BasicResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// Ignores the result of fire-and-forget requests
internal class EmptyCallback : Callback<BasicResponse> {
    override fun onResponse(call: Call<BasicResponse>, response: Response<BasicResponse>) {
    }

    override fun onFailure(call: Call<BasicResponse>, t: Throwable) {
    }
}
