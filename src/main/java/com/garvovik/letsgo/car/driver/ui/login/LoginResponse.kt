package com.garvovik.letsgo.car.driver.ui.login

import com.google.gson.annotations.SerializedName
import com.garvovik.letsgo.car.driver.commons.driver.DriverDto
import com.garvovik.letsgo.car.driver.network.BasicResponse

/**
 * driverDto is null when the reply has no "driver_dto".
 */
class LoginResponse(
    @SerializedName("driver_dto")
    val driverDto: DriverDto?
) : BasicResponse()
