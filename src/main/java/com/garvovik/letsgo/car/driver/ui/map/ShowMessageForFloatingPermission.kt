/*
 * Forwards a message and a continuation to MapsActivity.showMessageForFloatingPermission; the
 * activity decides when continueProcess runs.
 */
package com.garvovik.letsgo.car.driver.ui.map

internal class ShowMessageForFloatingPermission(private val activity: MapsActivity) :
    (String, () -> Unit) -> Unit {
    override fun invoke(message: String, continueProcess: () -> Unit) {
        activity.showMessageForFloatingPermission(message, continueProcess)
    }
}
