/*
 * Extension functions on Context that turn dp and sp values into whole pixels, pixels back into dp
 * or sp, and dimension resources into pixel sizes.
 */
package com.garvovik.letsgo.car.driver.anko.dimentions

import android.content.Context

/**
 * The result is cut toward zero: 10 dp at density 2.625 gives 26.25, so 26 px.
 */
fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()
fun Context.dip(value: Float): Int = (value * resources.displayMetrics.density).toInt()
fun Context.sp(value: Int): Int = (value * resources.displayMetrics.scaledDensity).toInt()
fun Context.sp(value: Float): Int = (value * resources.displayMetrics.scaledDensity).toInt()


fun Context.px2dip(px: Int): Float {
    return px / resources.displayMetrics.density
}

fun Context.px2sp(px: Int): Float {
    return px / resources.displayMetrics.scaledDensity
}

fun Context.dimen(resource: Int): Int = resources.getDimensionPixelSize(resource)
