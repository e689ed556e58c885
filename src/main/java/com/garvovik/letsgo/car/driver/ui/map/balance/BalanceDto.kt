/*
 * Gson-mapped driver balance: the amount, its currency and a minimum balance value.
 */
package com.garvovik.letsgo.car.driver.ui.map.balance

import com.google.gson.annotations.SerializedName

data class BalanceDto(
    @SerializedName("balance")
    val balance: Double,

    @SerializedName("currency")
    val currency: String,

    @SerializedName("minimum_balance")
    val minimumBalance: Double
)
