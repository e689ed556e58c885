/*
 * Shape of the flag-details response, a BasicResponse whose nullable data carries limits, active
 * state and an optional destination.
 */
package com.garvovik.letsgo.car.driver.ui.map.destination

import com.garvovik.letsgo.car.driver.network.BasicResponse

object GetFlagDetailsDto {

    class ResponseDto(
        val data: FlagDetailsDto?
    ): BasicResponse()

    private const val MAX_USES_REACHED = "1"

    class FlagDetailsDto(
        val maxPerDay: Int,
        val percentage: Double,
        val noDestination: Boolean,
        val isActive: Boolean,
        val dest: DestinationDto?
    )

}
