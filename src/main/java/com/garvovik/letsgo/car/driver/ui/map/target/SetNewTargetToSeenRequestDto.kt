/*
 * Request body naming the target to mark as seen.
 */
package com.garvovik.letsgo.car.driver.ui.map.target

class SetNewTargetToSeenRequestDto(
    val targetId: Long
)
