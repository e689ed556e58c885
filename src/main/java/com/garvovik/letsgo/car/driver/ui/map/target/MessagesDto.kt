/*
 * Groups the optional new-target and prize message texts in one payload.
 */
package com.garvovik.letsgo.car.driver.ui.map.target

class MessagesDto(
    val newTargetMessage: String?,
    val prizeMessage: String?
)
