package com.garvovik.letsgo.car.driver.network.oauth

import com.google.gson.annotations.SerializedName
import com.garvovik.letsgo.car.driver.network.BasicResponse

/**
 * Either token is null when the reply leaves it out.
 */
class TokenResponse(
    @SerializedName("access_token")
    val accessToken: String?,
    @SerializedName("refresh_token")
    val refreshToken: String?
) : BasicResponse()
