/*
 * Ride lifecycle states in declaration order, with a one-step advance and a mapping to display
 * strings.
 */
package com.garvovik.letsgo.car.driver.commons.data

import com.garvovik.letsgo.car.driver.R

enum class RideStatus {
    pending, accepted, onTheWay, arrivedAtPickup, passengerOnBoard, arrivedAtDestination, completed, cancelled;

    /**
     * Moves one step along the declared order, so onTheWay gives arrivedAtPickup; completed and
     * cancelled return themselves, so repeated calls stay put, and no state advances into
     * cancelled or pending.
     */
    fun nextRideStatus(): RideStatus {
        return when (this) {
            pending -> accepted
            accepted -> onTheWay
            onTheWay -> arrivedAtPickup
            arrivedAtPickup -> passengerOnBoard
            passengerOnBoard -> arrivedAtDestination
            arrivedAtDestination -> completed
            completed -> completed
            cancelled -> cancelled
        }
    }

    /**
     * Returns a string resource id for each state; the when is exhaustive, so a new constant fails
     * compilation until it is mapped here.
     */
    fun toUiStringId(): Int {
        return when (this) {
            pending -> R.string.pending
            accepted -> R.string.accepted
            onTheWay -> R.string.on_the_way
            arrivedAtPickup -> R.string.arrived_at_pickup
            passengerOnBoard -> R.string.passenger_on_board
            arrivedAtDestination -> R.string.arrived_at_destination
            completed -> R.string.completed
            cancelled -> R.string.cancelled
        }
    }
}
