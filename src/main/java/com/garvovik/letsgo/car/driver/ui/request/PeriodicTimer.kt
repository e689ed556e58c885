/*
 * Repeats a task on a Handler. start runs the task at once and then reposts it every interval
 * milliseconds, until stop removes whatever is pending.
 */
package com.garvovik.letsgo.car.driver.ui.request

import android.os.Handler

class PeriodicTimer(private val runnableCode: () -> Unit, private val interval: Long) {
    private val handler = Handler()

    fun start() {
        // Clearing first means calling start twice cannot leave two repeat chains running.
        stop()
        localRunnableCode.run()
    }

    fun stop() {
        // A null token removes every pending post on this handler.
        handler.removeCallbacksAndMessages(null)
    }

    // Runs the task, then schedules itself again after the interval
    private val localRunnableCode = object : Runnable {
        override fun run() {
            runnableCode.invoke()
            handler.postDelayed(this, interval)
        }
    }

}
