/*
 * Response extending BasicResponse with an optional unclaimed driver target and an optional
 * default prize message.
 */
package com.garvovik.letsgo.car.driver.ui.map.target

import com.garvovik.letsgo.car.driver.network.BasicResponse

class GetUnclaimedDriverTargetResponseDto(
    val extendedDriverTarget: ExtendedDriverTargetDto?,
    val defaultPrizeMessage: String?
): BasicResponse()
