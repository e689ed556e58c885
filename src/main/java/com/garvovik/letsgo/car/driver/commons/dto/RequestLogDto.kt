/*
 * Groups the request log payload, which pairs a ride id with a Delivered or Displayed status.
 */
package com.garvovik.letsgo.car.driver.commons.dto

object RequestLogDto {

    data class RequestDto(val rideId: Long,
                          val status: RequestLogStatus)

    enum class RequestLogStatus {
        Delivered,
        Displayed
    }
}
