/*
 * Socket greeting message carrying its text, which the view model ignores.
 */
package com.garvovik.letsgo.car.driver.websocket

import androidx.annotation.Keep

@Keep
class Greeting(val greeting :String) : WebsocketMessage(WebsocketMessageTypes.Greeting.toString())
