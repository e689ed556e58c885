/*
 * Request body naming, by id, the driver target being claimed.
 */
package com.garvovik.letsgo.car.driver.ui.map.target

class ClaimDriverTargetRequestDto(
    val driverTargetId: Long
)
