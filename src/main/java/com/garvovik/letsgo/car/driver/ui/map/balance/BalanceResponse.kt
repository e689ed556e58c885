/*
 * Carries the balance DTO under the "balance_data" JSON key, extending BasicResponse.
 */
package com.garvovik.letsgo.car.driver.ui.map.balance

import com.google.gson.annotations.SerializedName
import com.garvovik.letsgo.car.driver.network.BasicResponse

data class BalanceResponse(
    @SerializedName("balance_data")
    val balanceDto: BalanceDto
): BasicResponse()
