/*
 * Holds the payment info reply: an identifier read from "uuid" and a "url" string.
 */
package com.garvovik.letsgo.car.driver.ui.dashboard

import com.google.gson.annotations.SerializedName

data class PaymentInfoDto(
    @field:SerializedName("uuid")
    val uuid: String,

    @field:SerializedName("url")
    val url: String
)
