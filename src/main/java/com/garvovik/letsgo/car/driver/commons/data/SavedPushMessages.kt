/*
 * Holds a list of push message IDs as one read-only property.
 */
package com.garvovik.letsgo.car.driver.commons.data

class SavedPushMessages(val pushMessagesIds: List<String>)
