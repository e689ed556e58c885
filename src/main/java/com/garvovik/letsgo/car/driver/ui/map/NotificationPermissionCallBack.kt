/*
 * An empty callback; invoking it has no effect at all.
 */
package com.garvovik.letsgo.car.driver.ui.map

internal object NotificationPermissionCallBack : () -> Unit {
    override fun invoke() {
    }
}
