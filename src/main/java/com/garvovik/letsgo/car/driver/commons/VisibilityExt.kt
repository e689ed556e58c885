/*
 * Shows or hides one view or each view in an array; hiding uses GONE, which also gives up the
 * view's layout space.
 */
package com.garvovik.letsgo.car.driver.commons

import android.view.View

fun View.makeVisible() {
    visibility = View.VISIBLE
}

fun View.makeGone() {
    visibility = View.GONE
}

fun Array<out View>.makeVisible() {
    forEach { it.makeVisible() }
}

fun Array<out View>.makeGone() {
    forEach { it.makeGone() }
}
