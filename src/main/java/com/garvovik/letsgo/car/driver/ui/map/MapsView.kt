/*
 * Screen contract for the driver map UI, covering the active switch, the ride info panel, the
 * primary button, dialogs and navigation.
 */
package com.garvovik.letsgo.car.driver.ui.map

import com.garvovik.letsgo.car.driver.network.NetworkView

interface MapsView : NetworkView {
    fun setActiveSwitchState(isActive: Boolean, onClick: () -> Unit)
    fun showLocationNotAvailableDialog()
    fun showDisableActiveDialog()
    fun navigateToLoginActivity()
    fun navigateToDashboardActivity()
    fun showRideInfo()
    fun setPrimaryButtonState(primaryButtonMessage: String, onClick: () -> Unit)
    fun showRideCompletedDialog()
    fun logout()
    fun setPrice(price: Int)
    fun hideRideInfo()
}
