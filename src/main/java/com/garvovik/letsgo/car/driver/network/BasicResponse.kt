/*
 * Base reply holding the JSON status field, which defaults to -1.
 */
package com.garvovik.letsgo.car.driver.network

import com.google.gson.annotations.SerializedName

open class BasicResponse {
    @SerializedName("status")
    var status: Int = -1

    companion object {
        const val BASIC_SUCCESS = 0
    }
}
