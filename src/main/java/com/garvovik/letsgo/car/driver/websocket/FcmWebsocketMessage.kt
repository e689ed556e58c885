/*
 * Socket message whose string map is passed on to the push handler.
 */
package com.garvovik.letsgo.car.driver.websocket

import androidx.annotation.Keep

@Keep
class FcmWebsocketMessage(val data: Map<String, String>) : WebsocketMessage(WebsocketMessageTypes.Fcm)
