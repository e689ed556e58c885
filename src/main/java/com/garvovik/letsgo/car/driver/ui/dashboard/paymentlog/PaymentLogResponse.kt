/*
 * Gson model of the payment log reply: the "payments" array plus whatever BasicResponse carries.
 */
package com.garvovik.letsgo.car.driver.ui.dashboard.paymentlog

import com.google.gson.annotations.SerializedName
import com.garvovik.letsgo.car.driver.network.BasicResponse

data class PaymentLogResponse(
        @SerializedName("payments")
        val payments: List<PaymentLogDto>) : BasicResponse()
