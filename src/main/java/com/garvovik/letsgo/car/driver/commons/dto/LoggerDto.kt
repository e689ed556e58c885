/*
 * Holds the request body that sends one log message under the JSON field "message".
 */
package com.garvovik.letsgo.car.driver.commons.dto

import com.google.gson.annotations.SerializedName

object LoggerDto {

    data class Request(@SerializedName("message") val message: String)
}
