/*
 * Holds a recipient lookup reply, with an optional name, image URL and id on top of the status in
 * BasicResponse.
 */
package com.garvovik.letsgo.car.driver.ui.dashboard

import com.google.gson.annotations.SerializedName
import com.garvovik.letsgo.car.driver.network.BasicResponse

class RecipientInfoDto(
        @field:SerializedName("full_name")
        val fullName: String? = null,

        @field:SerializedName("image_url")
        val imageUrl: String? = null,

        @field:SerializedName("id")
        val id: Long? = null
) : BasicResponse() {
    /**
     * These are the status codes RecipientInfoProcessor checks. It ignores any other value.
     */
    companion object {
        const val DRIVER_FOUND = 0
        const val DRIVER_NOT_FOUND = 2
    }
}
