/*
 * Keeps the FCM token in Global.persistence and pushes it to the server. Reading a blank token
 * starts an asynchronous refresh, and a successful refresh stores the new token and uploads it.
 */
package com.garvovik.letsgo.car.driver.fcm

import android.util.Log

import com.google.firebase.iid.FirebaseInstanceId
import com.garvovik.letsgo.car.driver.commons.Global
import com.garvovik.letsgo.car.driver.commons.makeNetworkCall

fun getFcmToken() = getDeviceToken()

fun refreshFcmToken() {
    Global.persistence.run {
        Log.d(TAG, "refreshing token")
        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener { token ->
            Log.d(TAG, "token refreshed")
            fcmToken = token.token
            updateDeviceTokenInServer()
        }.addOnFailureListener { e: Exception ->
            Log.d(TAG, "Failed to refresh token $e")
            e.printStackTrace()
        }
    }
}

fun getDeviceToken(): String {
    Global.persistence.run {
        // The refresh finishes later, so a first call with no stored token returns an empty
        // string.
        if (fcmToken.isNullOrBlank()) refreshFcmToken()
        return fcmToken ?: ""
    }
}

fun updateDeviceTokenInServer() {
    // Skipped when logged out; the upload runs inside makeNetworkCall, and its result callbacks go
    // to MockNetworkInteractor, which ignores them.
    if (!Global.persistence.isLoggedIn) return

    makeNetworkCall {
        val token = getDeviceToken()
        Global.serverCaller.updateFcmToken(token, MockNetworkInteractor())
    }
}

private const val TAG = "NotifUtils"
