/*
 * Gives an alert builder a single OK button whose handler, DriverBalanceAlertDismiss, does nothing
 * on click.
 */
package com.garvovik.letsgo.car.driver.ui.map

import com.garvovik.letsgo.car.driver.anko.AlertBuilder

internal object MapsActivityDriverBalanceAlert : (AlertBuilder) -> Unit {
    override fun invoke(p1: AlertBuilder) {
        p1.positiveButton(android.R.string.ok, DriverBalanceAlertDismiss)
    }
}
