/*
 * A dialog click handler that ignores the dialog it is passed.
 */
package com.garvovik.letsgo.car.driver.ui.map

import android.content.DialogInterface

internal object DriverBalanceAlertDismiss : (DialogInterface) -> Unit {
    override fun invoke(p1: DialogInterface) {

    }
}
