/*
 * Exception for a rejected request; the message defaults to an empty string.
 */
package com.garvovik.letsgo.car.driver.commons

class InvalidRequestException(msg: String = "") : Exception(msg)
