/*
 * Notifies a ride's new status and price after a balance update.
 */
package com.garvovik.letsgo.car.driver.ui.map

import com.garvovik.letsgo.car.driver.commons.data.RideStatus

interface RideBalanceUpdateCallback {
    fun onRideBalanceUpdated(newStatus: RideStatus, price: Int)
}
