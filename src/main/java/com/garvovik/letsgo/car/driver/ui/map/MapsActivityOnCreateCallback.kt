/*
 * A no-argument callback whose invoke has an empty body.
 */
package com.garvovik.letsgo.car.driver.ui.map

internal object MapsActivityOnCreateCallback : () -> Unit {
    override fun invoke() {
    }
}
