/*
 * Request body pairing a ride id with the status string to set.
 */
package com.garvovik.letsgo.car.driver.ui.map.updateride

import com.google.gson.annotations.SerializedName

data class StatusRequestDetails(@SerializedName("ride_id") val rideId: Long,
                                @SerializedName("status") val status: String)
