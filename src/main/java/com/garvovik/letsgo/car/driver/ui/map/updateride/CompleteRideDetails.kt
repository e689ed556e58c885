/*
 * Ride id and payment amount sent as a Gson-serialized request body.
 */
package com.garvovik.letsgo.car.driver.ui.map.updateride

import com.google.gson.annotations.SerializedName

data class CompleteRideDetails(@SerializedName("ride_id") val rideId: Long,
                               @SerializedName("payment") val payment: Double)
