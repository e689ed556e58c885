/*
 * Reply carrying one text string plus the inherited status.
 */
package com.garvovik.letsgo.car.driver.network.dto

import com.garvovik.letsgo.car.driver.network.BasicResponse

data class PaymentMetaResponse(
    val text: String
) : BasicResponse()
