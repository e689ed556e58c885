/*
 * A factory function that builds a new NetworkReceiver on each call.
 */
package com.garvovik.letsgo.car.driver.ui.map

object NetworkReceiverFactory : () -> NetworkReceiver {
    override fun invoke(): NetworkReceiver {
        return NetworkReceiver()
    }

}
