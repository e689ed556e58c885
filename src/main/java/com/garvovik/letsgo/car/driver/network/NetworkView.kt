/*
 * Receives the four kinds of network error that NetworkPresenter forwards.
 */
package com.garvovik.letsgo.car.driver.network

interface NetworkView {
    fun onConnectionError()
    fun onUnknownErrorOccurred()
    fun invalidRequest()
    fun onUnauthorized()
}
