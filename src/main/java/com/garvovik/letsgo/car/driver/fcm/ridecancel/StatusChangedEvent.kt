/*
 * Carries one Int status; the companion names the values 0, 1 and 2.
 */
package com.garvovik.letsgo.car.driver.fcm.ridecancel

class StatusChangedEvent(val status: Int) {

    companion object {
        const val ONLINE = 0
        const val OFFLINE = 1
        const val CONNECTING = 2
    }
}
