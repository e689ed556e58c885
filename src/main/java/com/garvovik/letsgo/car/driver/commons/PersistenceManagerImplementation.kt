/*
 * Keeps the driver's session in one app-private SharedPreferences file. Flags and strings are
 * stored directly, and the profile and push messages are stored as Gson JSON. Every getter reads
 * the preferences afresh, so a write is seen by the next read. deleteAll wipes the file but puts
 * back the server address, username and FCM token.
 */
package com.garvovik.letsgo.car.driver.commons

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.garvovik.letsgo.car.driver.DriverApp
import com.garvovik.letsgo.car.driver.commons.data.SavedPushMessages
import com.garvovik.letsgo.car.driver.commons.driver.DriverDto

class PersistenceManagerImplementation : PersistenceManager {


    /**
     * One editor is created once and reused by every setter but fcmToken's. apply() makes a write
     * visible to reads at once and saves it to disk later.
     */
    private var sharedPreferences: SharedPreferences
    /**
     * Built on first use. Only savedPushMessages uses it; identity makes a new Gson on each call.
     */
    private val gson: Gson by lazy { Gson() }
    private var editor: SharedPreferences.Editor

    companion object {
        val PREFS_NAME = "DriverSharedPreferences"
        private const val LOGIN_STATE = "LOGIN_STATE"
        private const val IDENTITY = "IDENTITY"
        private const val ACCESS_TOKEN = "ACCESS_TOKEN"
        private const val REFRESH_TOKEN = "REFRESH_TOKEN"
        private const val BASE_URL = "BASE_URL"
        private const val CACHED_LOGGED_IN_USERNAME = "CACHED_LOGGED_IN_USERNAME"
        private const val FCM_TOKEN = "fcm_token"
        private const val PUSH_MESSAGES = "PUSH_MESSAGES"
    }

    init {
        // DriverApp.context must already be set when this object is built.
        sharedPreferences = DriverApp.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        editor = sharedPreferences.edit()
    }

    /**
     * The three kept values are read before clear(), because afterwards their getters would return
     * defaults. If no address was stored, the default address is read here and then stored
     * explicitly.
     */
    override fun deleteAll() {
        val savedBaseUrl = this.baseUrl
        val savedUsername = this.cachedLoggedInUsername
        val savedFcmToken = this.fcmToken
        editor.clear().apply()
        this.baseUrl = savedBaseUrl
        this.cachedLoggedInUsername = savedUsername
        // A null token is passed to putString as null, which removes the key.
        this.fcmToken = savedFcmToken
    }

    override var identity: DriverDto?
        get() {
            // A missing key gives null, and Gson parses a null string to a null profile.
            val jsonObject = sharedPreferences.getString(IDENTITY, null)
            return Gson().fromJson(jsonObject, DriverDto::class.java)
        }
        set(value) {
            // A null profile is written as the JSON text null, which reads back as null.
            val jsonObject = Gson().toJson(value)
            editor.putString(IDENTITY, jsonObject).apply()
        }

    /**
     * Defaults to false, so an empty file reads as logged out.
     */
    override var isLoggedIn: Boolean
        get() = sharedPreferences.getBoolean(LOGIN_STATE, false)
        set(state) {
            editor.putBoolean(LOGIN_STATE, state).apply()
        }
    /**
     * getString's platform type can be null, so the elvis keeps the result non-null; a missing
     * token yields NO_TOKEN.
     */
    override var accessToken: String
        get() = sharedPreferences.getString(ACCESS_TOKEN, PersistenceManager.NO_TOKEN)
                ?: PersistenceManager.NO_TOKEN
        set(accessToken) {
            editor.putString(ACCESS_TOKEN, accessToken).apply()
        }

    override var refreshToken: String
        get() = sharedPreferences.getString(REFRESH_TOKEN, PersistenceManager.NO_TOKEN)
                ?: PersistenceManager.NO_TOKEN
        set(refreshToken) {
            editor.putString(REFRESH_TOKEN, refreshToken).apply()
        }
    // The stored value (set by the server's push "10"), else the given address.
    override var baseUrl: String
        get() = sharedPreferences.getString(BASE_URL, null) ?: "https://api.rideservice.example/"
        set(value) {
            editor.putString(BASE_URL, value).apply()
        }
    override var cachedLoggedInUsername: String
        get() = sharedPreferences.getString(CACHED_LOGGED_IN_USERNAME, "") ?: ""
        set(value) {
            editor.putString(CACHED_LOGGED_IN_USERNAME, value).apply()
        }
    /**
     * A missing, empty or whitespace-only value reads as null; for example, a stored "  " gives
     * null.
     */
    override var fcmToken: String?
        get() {
            val fcmToken = sharedPreferences.getString(FCM_TOKEN, "")
            return if (fcmToken.isNullOrBlank()) null else fcmToken
        }
        set(value) {
            sharedPreferences.edit().putString(FCM_TOKEN, value).apply()
        }
    override var savedPushMessages: SavedPushMessages
        get() {
            // With nothing stored, this returns an empty list wrapper rather than null.
            val savedPushMessages = sharedPreferences.getString(PUSH_MESSAGES, null)
                    ?: return SavedPushMessages(emptyList())
            return gson.fromJson(savedPushMessages, SavedPushMessages::class.java)
        }
        set(value) {
            editor.putString(PUSH_MESSAGES, gson.toJson(value)).apply()
        }
}
