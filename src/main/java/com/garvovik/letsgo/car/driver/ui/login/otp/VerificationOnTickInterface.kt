/*
 * Callback contract for a countdown: per-second ticks, then a finish signal.
 */
package com.garvovik.letsgo.car.driver.ui.login.otp

interface VerificationOnTickInterface {
    fun onTick(remainingSeconds: Int)
    fun onTimerFinish()
}
