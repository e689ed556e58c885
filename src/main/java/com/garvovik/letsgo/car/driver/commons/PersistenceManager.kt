/*
 * Contract for the driver's stored session: login flag, tokens, server address, profile, cached
 * username, FCM token, saved push messages and a reset.
 */
package com.garvovik.letsgo.car.driver.commons

import com.garvovik.letsgo.car.driver.commons.data.SavedPushMessages
import com.garvovik.letsgo.car.driver.commons.driver.DriverDto

interface PersistenceManager {

    var isLoggedIn: Boolean
    var accessToken: String
    var refreshToken: String
    var baseUrl: String
    var identity: DriverDto?
    var cachedLoggedInUsername: String
    var fcmToken: String?
    var savedPushMessages: SavedPushMessages

    fun deleteAll()

    companion object {
        // The implementation returns this empty string for a token that was never stored.
        val NO_TOKEN = ""
    }
}
