/*
 * Callbacks that the login presenter drives on the screen: form errors, progress, the cached
 * username and the outdated-version prompt, added to NetworkView.
 */
package com.garvovik.letsgo.car.driver.ui.login

import com.garvovik.letsgo.car.driver.network.NetworkView

interface LoginView : NetworkView{
    fun invalidData(errorMessage: String)
    fun login()
    fun onLoggedInSuccessfully()
    fun showCachedLoggedInUsername(cachedLoggedInUsername: String)
    fun onUnauthenticated()
    fun showProgressBar()
    fun showLoginLayout()
    fun showOutdatedVersion()
}
