/*
 * Defines the callbacks a network-aware screen gets for each result of a registration or login
 * request.
 */
package com.garvovik.letsgo.car.driver.ui.login.otp

import com.garvovik.letsgo.car.driver.network.NetworkView

interface LoginOtpView : NetworkView {
    fun registeredSuccessfully()
    fun emailExists()
    fun phoneExists()
    fun invalidData(message: String)
    fun outDatedVersion()
    fun unauthenticated()
}
