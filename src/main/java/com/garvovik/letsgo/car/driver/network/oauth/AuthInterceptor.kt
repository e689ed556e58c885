/*
 * Adds the stored access token as the Authorization header to each outgoing request while logged
 * in. Requests to the driver token endpoint pass through unchanged, as do all requests when logged
 * out.
 */
package com.garvovik.letsgo.car.driver.network.oauth

import com.garvovik.letsgo.car.driver.commons.Global
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class AuthInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val initialRequest = chain.request()
        return if (Global.persistence.isLoggedIn && initialRequest.url.encodedPath != "/oauth/token/driver")
            chain.proceed(addAccessToken(initialRequest.newBuilder()))
        else
            chain.proceed(initialRequest)
    }

    /**
     * header() replaces any existing Authorization value instead of adding a second one.
     */
    private fun addAccessToken(builder: Request.Builder): Request {
        builder.header("Authorization", Global.persistence.accessToken)
        return builder.build()
    }
}
