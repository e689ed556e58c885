/*
 * Set each given view to visible, invisible (keeps its layout space) or gone (frees it); passing
 * no views does nothing.
 */
package com.garvovik.letsgo.car.driver.commons

import android.view.View

fun makeVisible(vararg views: View) {
    views.forEach { it.visibility = View.VISIBLE }
}

fun makeInvisible(vararg views: View) {
    views.forEach { it.visibility = View.INVISIBLE }
}

fun makeGone(vararg views: View) {
    views.forEach { it.visibility = View.GONE }
}
