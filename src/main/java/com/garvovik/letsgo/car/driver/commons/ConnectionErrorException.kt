/*
 * Exception for a failed connection; the message defaults to an empty string.
 */
package com.garvovik.letsgo.car.driver.commons

class ConnectionErrorException(msg: String = "") : Exception(msg)
