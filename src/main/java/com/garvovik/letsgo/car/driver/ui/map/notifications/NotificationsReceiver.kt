/*
 * Forwards the three ride-change notifications, passenger cancellation, destination change and
 * open ride price change, straight to the maps interactor with no logic of its own.
 */
package com.garvovik.letsgo.car.driver.ui.map.notifications

import com.garvovik.letsgo.car.driver.ui.map.MapsInteractor

class NotificationsReceiver(val interactor: MapsInteractor) {

    fun onPassengerCancelledRide() {
        interactor.onPassengerCancelledRide()
    }

    fun onRideDestinationChanged() {
        interactor.onRideDestinationChanged()
    }

    fun onOpenRidePriceChanged() {
        interactor.onOpenRidePriceChanged()
    }
}
