/*
 * Gson reply to a ride status request; missing fields keep their defaults of price 0 and null
 * status and phone.
 */
package com.garvovik.letsgo.car.driver.ui.map.updateride

import com.google.gson.annotations.SerializedName
import com.garvovik.letsgo.car.driver.network.BasicResponse

data class RideStatusResponse(@SerializedName("price") val price: Int = 0,
                              @SerializedName("ride_status") val rideStatus: String? = null,
                              @SerializedName("passenger_phone") val passengerPhone: String? = null
) : BasicResponse()
