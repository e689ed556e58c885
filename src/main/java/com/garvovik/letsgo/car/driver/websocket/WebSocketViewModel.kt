/*
 * Decodes raw socket text by its type and hands push payloads to the push handler, while
 * isSocketOpen only stores whatever setStatus last received.
 */
package com.garvovik.letsgo.car.driver.websocket

import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.garvovik.letsgo.car.driver.fcm.PushMessagesHandler

class WebSocketViewModel(private val pushMessagesHandler: PushMessagesHandler) : ViewModel() {

    private val gson = Gson()
    var isSocketOpen = false

    fun setStatus(isOpen: Boolean) {
        isSocketOpen = isOpen
    }

    /**
     * Text that isn't JSON, lacks a type or names no enum constant exactly, such as "fcm", is
     * dropped, and Fcm text is parsed a second time for its data map.
     */
    fun onMessage(message: String) {
        val typeStr = runCatching { gson.fromJson(message, WebsocketMessage::class.java) }
                .getOrNull()?.type ?: return
        val type = runCatching { WebsocketMessageTypes.valueOf(typeStr) }.getOrNull() ?: return
        when (type) {
            WebsocketMessageTypes.Fcm -> {
                val fcmMessage = gson.fromJson(message, FcmWebsocketMessage::class.java)
                handleFcmMessage(fcmMessage)
            }

            WebsocketMessageTypes.Greeting -> { }
        }
    }

    private fun handleFcmMessage(message: FcmWebsocketMessage) {
        pushMessagesHandler.onMessageReceived(message.data)
    }
}
