/*
 * Request body for a balance transfer, holding the amount and a recipient id that may be null.
 */
package com.garvovik.letsgo.car.driver.ui.dashboard

import com.google.gson.annotations.SerializedName

data class TransferBalanceRequest(

    @field:SerializedName("balance_amount")
    var balance_amount: Double,

    @field:SerializedName("recipient_id")
    var recipientId: Long?


)
