/*
 * Turns the result of an asynchronous token request into exactly one LoginInteractor callback:
 * refused, outdated version, new token, unknown error, or connection failure.
 */
package com.garvovik.letsgo.car.driver.network.oauth

import com.garvovik.letsgo.car.driver.ui.login.LoginInteractor
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TokenResponseProcessor(private val interactor: LoginInteractor) : Callback<TokenResponse> {

    override fun onResponse(call: Call<TokenResponse>, response: Response<TokenResponse>) {
        val newAccessToken = response.body()?.accessToken

        // Branches are tested in order. A 200 body with status 1 and a token still reports an
        // outdated version. A success without a token falls through to unknown error.
        when {
            response.code() == 401 || response.code() == 400 -> interactor.onUnauthorized()

            response.body()?.status == OUTDATED_VERSION -> interactor.showOutdatedVersion()

            response.isSuccessful && newAccessToken != null -> interactor.onTokensReturned(
                newAccessToken
            )

            else -> interactor.onUnknownError()

        }

    }

    override fun onFailure(call: Call<TokenResponse>, t: Throwable) {
        interactor.onConnectionError()
    }

    companion object {
        const val OUTDATED_VERSION = 1
    }
}
