/*
 * A function object that forwards a permission array to MapsActivity.requestLocationPermission
 * unchanged.
 */
package com.garvovik.letsgo.car.driver.ui.map

class RequestLocationPermission(val activity: MapsActivity) : (Array<String>) -> Unit {
    override fun invoke(permission: Array<String>) {
        activity.requestLocationPermission(permission)
    }
}
