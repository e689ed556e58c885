/*
 * Exception type carrying an optional message, empty by default.
 */
package com.garvovik.letsgo.car.driver.commons

class UnauthorizedException(msg: String = ""): Exception(msg)
