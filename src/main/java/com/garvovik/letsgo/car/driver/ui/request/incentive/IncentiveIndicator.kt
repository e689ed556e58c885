/*
 * Shows an incentive badge that stays hidden until a positive amount is supplied. The constructor
 * inflates the layout into this view and hides it, and populateOrHide then shows or hides it for
 * each request.
 */
package com.garvovik.letsgo.car.driver.ui.request.incentive

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.commons.makeGone
import com.garvovik.letsgo.car.driver.commons.makeVisible

class IncentiveIndicator(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    private val rootView by lazy { findViewById<LinearLayout>(R.id.rootView) }
    private val incentiveAmount by lazy { findViewById<TextView>(R.id.incentiveAmount) }

    init {
        inflate(context, R.layout.incentive_indicator, this)
        rootView.makeGone()
    }

    /**
     * Null, zero and negative incentives hide the badge, while 5.0 with "EUR" becomes "+5.0 EUR"
     * inside the incentive_title string.
     */
    fun populateOrHide(currency: String, incentive: Double?) {
        if ((incentive ?: 0.0) > 0.0) {
            setIncentiveAmount("+$incentive $currency")
        } else {
            rootView.makeGone()
        }
    }

    private fun setIncentiveAmount(amount: String) {
        incentiveAmount.text = context.getString(R.string.incentive_title, amount)
        rootView.makeVisible()
    }
}
