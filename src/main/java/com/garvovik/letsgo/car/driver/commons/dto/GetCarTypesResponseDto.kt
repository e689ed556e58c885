/*
 * Carries a required main car type, an optional second car type, and the BasicResponse fields.
 */
package com.garvovik.letsgo.car.driver.commons.dto

import com.garvovik.letsgo.car.driver.network.BasicResponse

class GetCarTypesResponseDto(val mainCarType: CarTypeDto,
                             val optionalCarType: CarTypeDto?):BasicResponse()
