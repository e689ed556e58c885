/*
 * Response extending BasicResponse with the driver's ongoing targets, the newly available targets
 * and an optional message for the new ones.
 */
package com.garvovik.letsgo.car.driver.ui.map.target

import com.garvovik.letsgo.car.driver.network.BasicResponse

class GetDriverOngoingTargetsResponseDto(
    val ongoingDriverTargets: List<ExtendedDriverTargetDto>,
    val newTargets: List<TargetDto>,
    val newTargetMessage: String?
): BasicResponse()
