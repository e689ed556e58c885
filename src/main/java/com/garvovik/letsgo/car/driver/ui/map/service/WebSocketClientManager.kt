/*
 * Opens and closes the driver's OkHttp web socket. Incoming traffic goes to
 * DriverWebSocketListener backed by a WebSocketViewModel that wraps PushMessagesHandler. The
 * endpoint comes from the persisted base URL and access token.
 */
package com.garvovik.letsgo.car.driver.ui.map.service

import android.util.Log
import com.google.gson.Gson
import com.garvovik.letsgo.car.driver.commons.Global
import com.garvovik.letsgo.car.driver.fcm.PushMessagesHandler
import com.garvovik.letsgo.car.driver.websocket.DriverWebSocketListener
import com.garvovik.letsgo.car.driver.websocket.Greeting
import com.garvovik.letsgo.car.driver.websocket.WebSocketViewModel
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket

class WebSocketClientManager(pushMessagesHandler: PushMessagesHandler) {

    private val okHttpClient = OkHttpClient()

    private val viewModel =
        WebSocketViewModel(pushMessagesHandler)

    private var webSocket: WebSocket? = null

    private val TAG = "DriverWebSocketListener"

    fun initWebSocket() {
        Log.d(TAG, "initWebSocket. viewModel.isSocketOpen: ${viewModel.isSocketOpen}")
        viewModel.apply {
            // Returns from initWebSocket itself, so an open socket is not replaced. Otherwise the
            // stored reference is overwritten and closeWebSocket only reaches the newest socket.
            if (isSocketOpen) return
            this@WebSocketClientManager.webSocket = okHttpClient.newWebSocket(
                createRequest(), DriverWebSocketListener(this)
            )
            val greeting = Gson().toJson(Greeting(""));
            this@WebSocketClientManager.webSocket?.send(greeting)
        }
    }

    fun closeWebSocket() {
        // Code 1000 is the WebSocket normal-closure status. Nothing happens if no socket was
        // opened.
        webSocket?.close(1000, null)
    }

    private fun createRequest(): Request {
        val baseUrl = Global.persistence.baseUrl.replace("http://", "ws://")
            .replace("https://", "wss://").removeSuffix("/")
        Log.d(TAG, "baseUrl: $baseUrl")
        val url = "$baseUrl/api/client/v1/websocket"
        val authorization = Global.persistence.accessToken
        return Request.Builder()
            .url(url)
            .addHeader("Authorization", authorization)
            .build()
    }
}
