/*
 * Forwards OkHttp web socket events to WebSocketViewModel. Opening sets the status to true, and
 * closing or failure sets it to false. Each text message is passed on unchanged. Binary messages
 * and the closing stage are not forwarded.
 */
package com.garvovik.letsgo.car.driver.websocket

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class DriverWebSocketListener(private val viewModel: WebSocketViewModel) : WebSocketListener() {

    override fun onOpen(webSocket: WebSocket, response: Response) {
        viewModel.setStatus(true)
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        viewModel.onMessage(text)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        viewModel.setStatus(false)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        viewModel.setStatus(false)
    }
}
