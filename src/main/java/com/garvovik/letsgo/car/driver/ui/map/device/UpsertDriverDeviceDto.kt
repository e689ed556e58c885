/*
 * Request body that wraps a single device record for the upsert call.
 */
package com.garvovik.letsgo.car.driver.ui.map.device

object UpsertDriverDeviceDto {
    class RequestDto(val device: DriverDeviceDto)
}
