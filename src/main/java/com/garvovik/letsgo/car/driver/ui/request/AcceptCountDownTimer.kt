/*
 * Relays countdown ticks to a NewRequestActivity as whole seconds left, and calls onTimerFinish
 * when time runs out.
 */
package com.garvovik.letsgo.car.driver.ui.request

import android.os.CountDownTimer

class AcceptCountDownTimer(val newRequestActivity: NewRequestActivity, val millisInFuture: Long, interval: Long) : CountDownTimer(millisInFuture, interval) {
    override fun onTick(millisUntilFinished: Long) {
        // Integer division rounds down, e.g. 4999 ms left gives 4.
        val secondsUntilFinished = millisUntilFinished / 1000
        newRequestActivity.onTick(secondsUntilFinished.toInt())
    }

    override fun onFinish() {
        newRequestActivity.onTimerFinish()
    }

}
