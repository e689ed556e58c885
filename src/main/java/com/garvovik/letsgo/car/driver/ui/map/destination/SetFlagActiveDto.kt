/*
 * Request body that switches the flag on or off, with an optional destination.
 */
package com.garvovik.letsgo.car.driver.ui.map.destination

object SetFlagActiveDto {

    class RequestDto(
        val isActive: Boolean,
        val dest: DestinationDto?
    )

    private const val MAX_USES_REACHED = "1"

}
