/*
 * Socket message types, whose names must match the incoming type field exactly.
 */
package com.garvovik.letsgo.car.driver.websocket

import androidx.annotation.Keep

@Keep
enum class WebsocketMessageTypes {
    Greeting, Fcm
}
