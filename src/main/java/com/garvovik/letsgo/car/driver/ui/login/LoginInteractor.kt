/*
 * Runs the driver's sign-in as a chain of steps. First, login checks that an FCM token exists and
 * asks the server for tokens. Next, onTokensReturned stores the access token and sends the FCM
 * token in a login call. Last, onLoggedInSuccessfully saves the returned driver and resets ride
 * state. Session state lives in the two persistence managers, and a missing FCM token is reported
 * through the presenter as a connection error.
 */
package com.garvovik.letsgo.car.driver.ui.login

import com.garvovik.letsgo.car.driver.commons.Global
import com.garvovik.letsgo.car.driver.commons.PersistenceManager
import com.garvovik.letsgo.car.driver.commons.ServerCaller
import com.garvovik.letsgo.car.driver.commons.driver.DriverDto
import com.garvovik.letsgo.car.driver.commons.dto.CarTypeDto
import com.garvovik.letsgo.car.driver.fcm.getFcmToken
import com.garvovik.letsgo.car.driver.network.NetworkInteractor
import com.garvovik.letsgo.car.driver.ui.map.persistence.DriverPersistenceManager
import com.garvovik.letsgo.car.driver.ui.map.persistence.OngoingRideStatus

class LoginInteractor(override val presenter: LoginPresenter, private val persistence: PersistenceManager,
                      private val driverPersistenceManager: DriverPersistenceManager,
                      private val serverCaller: ServerCaller) : NetworkInteractor{


    fun login(email: String, password: String, versionCode: Int) {
        // The flag is cleared first, so an attempt that stops here does not leave an earlier
        // session marked as logged in.
        persistence.isLoggedIn = false

        if (getFcmToken() == null) {
            presenter.onConnectionError()
        } else {
            Global.serverCaller.getToken(email, password, this, versionCode)
        }
    }

    /**
     * The logged-in flag is set true here, before the login call answers, so onViewLoaded already
     * treats the driver as logged in from this point. The refresh token is blanked.
     */
    fun onTokensReturned(accessToken: String) {
        val firebaseToken = getFcmToken()
        if (firebaseToken == null) {
            presenter.onConnectionError()
            return
        }
        persistence.isLoggedIn = true
        persistence.accessToken = accessToken
        persistence.refreshToken = ""
        serverCaller.login(firebaseToken, this)
    }

    fun onLoggedInSuccessfully(driverDto: DriverDto?) {
        persistence.identity = driverDto
        // A fresh login starts with an inactive car type and no ride in progress. A null driver
        // caches an empty username.
        driverPersistenceManager.currentCarType = CarTypeDto.inactive
        driverPersistenceManager.ongoingRideStatus = OngoingRideStatus.noRide
        persistence.cachedLoggedInUsername = driverDto?.email ?: ""
        presenter.onLoggedInSuccessfully()
    }

    /**
     * A stored session wins. Otherwise a non-empty cached username pre-fills the form, and with
     * neither the form stays as it is.
     */
    fun onViewLoaded() {
        when {
            Global.persistence.isLoggedIn ->{
                presenter.onLoggedInSuccessfully()
            }
            persistence.cachedLoggedInUsername.isNotEmpty() -> {
                presenter.showCachedLoggedInUsername(persistence.cachedLoggedInUsername)
            }
        }
    }

    fun showOutdatedVersion() {
        presenter.showOutdatedVersion()
    }
}
