/*
 * Counts down and passes each tick to the view as whole seconds left, then tells it when time is
 * up.
 */
package com.garvovik.letsgo.car.driver.ui.login.otp

import android.os.CountDownTimer

class ResendCodeTimer(val view: VerificationOnTickInterface, millisInFuture: Long, interval: Long) : CountDownTimer(millisInFuture, interval) {
    override fun onTick(millisUntilFinished: Long) {
        // Integer division truncates, so 2999 ms reports 2.
        view.onTick((millisUntilFinished/1000).toInt())
    }

    override fun onFinish() {
        view.onTimerFinish()
    }
}
