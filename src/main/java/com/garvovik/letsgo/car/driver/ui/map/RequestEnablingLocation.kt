/*
 * Adapts MapsActivity.requestEnablingLocation to a Status callback and forwards each status
 * unchanged.
 */
package com.garvovik.letsgo.car.driver.ui.map

import com.google.android.gms.common.api.Status

internal class RequestEnablingLocation(private val activity: MapsActivity) : (Status) -> Unit {
    override fun invoke(status: Status) {
        activity.requestEnablingLocation(status)
    }
}
