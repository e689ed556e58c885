/*
 * Request body for ongoing driver targets, carrying only a numeric limit.
 */
package com.garvovik.letsgo.car.driver.ui.map.target

class GetDriverOngoingTargetsRequestDto(
    val limit: Int
)
