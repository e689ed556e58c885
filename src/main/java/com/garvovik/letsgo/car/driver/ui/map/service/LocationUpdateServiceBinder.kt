/*
 * Gives bound clients the running LocationUpdateService so they can call its public methods.
 */
package com.garvovik.letsgo.car.driver.ui.map.service

import android.os.Binder

class LocationUpdateServiceBinder(private val locationUpdateService: LocationUpdateService) : Binder() {
    val service get() = locationUpdateService
}
