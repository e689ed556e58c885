/*
 * The presenter calls this view with true for status 1 and false for status 2.
 */
package com.garvovik.letsgo.car.driver.commons.update

interface VersionCodeView {
    fun showAppIsOutdated(isPermissive: Boolean)
}
