/*
 * Describes a car type with English and Arabic names; the shared inactive instance uses id -1 as
 * its marker.
 */
package com.garvovik.letsgo.car.driver.commons.dto

data class CarTypeDto(
    val id: Int,
    val nameEn: String,
    val nameAr: String
) {
    companion object {
        val inactive = CarTypeDto(-1, "", "")
    }
}
