/*
 * Response for the latest-device call, adding the device to BasicResponse.
 */
package com.garvovik.letsgo.car.driver.ui.map.device

import com.garvovik.letsgo.car.driver.network.BasicResponse

object GetLatestDriverDeviceDto {
    class ResponseDto(val device: DriverDeviceDto) : BasicResponse()
}
