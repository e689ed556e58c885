/*
 * Groups termination flags, a remaining time in seconds and localized reasons.
 */
package com.garvovik.letsgo.car.driver.network.dto

class TerminatedByDriverConfig(
    val canTerminate: Boolean,
    val onlyAfterPickup: Boolean,
    val remainingTimeInSeconds: Int,
    val reasons: List<MultilingualText>
)
