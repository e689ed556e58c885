/*
 * Implements NetworkInteractor with no presenter and empty callbacks, so unauthorized, unknown,
 * connection and invalid-request outcomes are all ignored.
 */
package com.garvovik.letsgo.car.driver.fcm

import com.garvovik.letsgo.car.driver.network.NetworkInteractor
import com.garvovik.letsgo.car.driver.network.NetworkPresenter

class MockNetworkInteractor: NetworkInteractor {
    override val presenter: NetworkPresenter? = null

    override fun onUnauthorized() {}

    override fun onUnknownError() {}

    override fun onConnectionError() {}

    override fun invalidRequest() {}
}
