package com.garvovik.letsgo.car.driver.network.oauth

import com.garvovik.letsgo.car.driver.commons.Global
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

class OAuthAuthenticator : Authenticator {
    /**
     * Returning null makes OkHttp give up and hand the 401 back to the caller: when logged out,
     * when the refresh call itself is refused, when the refresh fails, or on any exception.
     */
    override fun authenticate(route: Route?, response: Response): Request? {
        return if (Global.persistence.isLoggedIn && response.request.url.encodedPath != "/oauth/token/driver")
            try {
                val newAuthResponse: retrofit2.Response<TokenResponse>? =
                    Global.serverCaller.updateAccessTokenSync()
                val newAccessToken = newAuthResponse?.body()?.accessToken
                val newRefreshToken = newAuthResponse?.body()?.refreshToken
                when {
                    // The retry happens only if both tokens came back, and the new pair is saved
                    // before the request is resent with the fresh token.
                    newAuthResponse != null && newAuthResponse.isSuccessful && newAccessToken != null && newRefreshToken != null -> {
                        Global.persistence.accessToken = newAccessToken
                        Global.persistence.refreshToken = newRefreshToken
                        response.request.newBuilder()
                            .header("Authorization", "Bearer $newAccessToken")
                            .build()
                    }
                    else -> {
                        null
                    }
                }
            } catch (e: Exception) {
                null
            }
        else
            null
    }
}
