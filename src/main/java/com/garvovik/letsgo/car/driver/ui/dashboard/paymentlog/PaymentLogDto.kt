/*
 * Models one payment log entry: raw values come from JSON under their SerializedName keys, and
 * fields marked TextViewItem carry a view id for their text. The raw amount, date and operation
 * have private setters, while the display strings have public ones and start empty.
 */
package com.garvovik.letsgo.car.driver.ui.dashboard.paymentlog

import com.google.gson.annotations.SerializedName
import com.garvovik.letsgo.car.driver.R

import net.belbelio.app.orooma.common.recyclerview.BaseDs
import net.belbelio.app.orooma.common.recyclerview.TextViewItem

class PaymentLogDto : BaseDs() {
    @SerializedName("amount")
    var amount: Double = 0.0
        private set

    @SerializedName("date")
    var date: Long = 0L
        private set

    @SerializedName("operation")
    var operation: String? = null
        private set

    @SerializedName("pickup")
    val pickup:String = ""
    @SerializedName("destination")
    val destination:String = ""

    @SerializedName("booking")
    @TextViewItem(resId = R.id.text_booking)
    val booking = ""

    /**
     * None of these display strings has a SerializedName, so each stays empty until code outside
     * the class sets it.
     */
    @TextViewItem(resId = R.id.text_amount)
    var styledAmount = ""
    @TextViewItem(resId = R.id.text_operation)
    var operationString = ""
    @TextViewItem(resId = R.id.text_date)
    var dateString = ""

    @SerializedName("balance_after")
    val balanceAfter: Double? = 0.0

    @TextViewItem(resId = R.id.text_amount_after)
    var balanceAfterFormatted = ""
}
