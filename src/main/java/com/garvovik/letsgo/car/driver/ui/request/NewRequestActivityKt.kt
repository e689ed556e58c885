package com.garvovik.letsgo.car.driver.ui.request

import com.google.android.gms.maps.model.LatLng
import com.garvovik.letsgo.car.driver.commons.data.RideDs

val RideDs.pickupPoint: LatLng
    get() = LatLng(pickupLat, pickupLng)

/**
 * Null when either destination coordinate is missing, so callers must handle rides without a
 * destination.
 */
val RideDs.destinationPoint: LatLng?
    get() {
        val lat = destLat ?: return null
        val lng = destLng ?: return null

        return LatLng(lat, lng)
    }
