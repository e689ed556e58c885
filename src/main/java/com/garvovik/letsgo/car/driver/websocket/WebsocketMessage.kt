package com.garvovik.letsgo.car.driver.websocket

import androidx.annotation.Keep

/**
 * type holds a WebsocketMessageTypes constant name, which decides how the rest is read.
 */
@Keep
open class WebsocketMessage(val type: String) {
    constructor(type: WebsocketMessageTypes) : this(type.name)
}
