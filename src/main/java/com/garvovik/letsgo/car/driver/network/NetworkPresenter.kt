/*
 * Forwards each error callback to its view one to one; only onConnectionError and unknownError are
 * open for subclasses to override.
 */
package com.garvovik.letsgo.car.driver.network

open class NetworkPresenter(private val view: NetworkView) {

    open fun onConnectionError() {
        view.onConnectionError()
    }

    open fun unknownError() {
        view.onUnknownErrorOccurred()
    }

    fun invalidRequest() {
        view.invalidRequest()
    }

    fun onUnauthorized() {
        view.onUnauthorized()
    }
}
