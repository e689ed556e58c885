/*
 * Maps the driver profile JSON keys to Kotlin properties through Gson's SerializedName
 * annotations.
 */
package com.garvovik.letsgo.car.driver.commons.driver

import com.google.gson.annotations.SerializedName

data class DriverDto
(
    @SerializedName("full_name")var name:String="",
    @SerializedName("email")var email:String="",
    @SerializedName("phone") var phone:String="",
    @SerializedName("is_male") var isMale:Boolean=true,
    @SerializedName("is_economic") val isEconomic:Boolean?,
    @SerializedName("image_url") val imageUrl:String)
