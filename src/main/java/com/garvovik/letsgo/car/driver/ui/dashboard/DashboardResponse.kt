/*
 * Wraps the dashboard payload, which Gson reads from the "data_dto" key, in the shared
 * BasicResponse envelope.
 */
package com.garvovik.letsgo.car.driver.ui.dashboard

import com.google.gson.annotations.SerializedName
import com.garvovik.letsgo.car.driver.network.BasicResponse

class DashboardResponse(
    @field:SerializedName("data_dto")
    val dataDto: DashboardDataDto
) : BasicResponse()
