/*
 * Shared constants: a result code, a fixed coordinate pair, and the base currency code with its
 * id.
 */
package com.garvovik.letsgo.car.driver.commons

object Constants {
    val LOCATION_RESOLUTION_RESULT_CODE = 1

    object KHARTOUM_CORDS {
        val lat = 18.0801783
        val lng = -15.9617955
    }

    const val BASE_CURRENCY = "MRU"
    const val BASE_CURRENCY_ID = 1
}
