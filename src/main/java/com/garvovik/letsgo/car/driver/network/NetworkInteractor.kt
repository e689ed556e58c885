/*
 * Default methods forward each network error to presenter; when presenter is null, the error is
 * silently dropped.
 */
package com.garvovik.letsgo.car.driver.network

interface NetworkInteractor {

    val presenter: NetworkPresenter?

    fun onConnectionError() {
        presenter?.onConnectionError()
    }

    fun onUnknownError() {
        presenter?.unknownError()
    }

    fun invalidRequest() {
        presenter?.invalidRequest()
    }

    fun onUnauthorized() {
        presenter?.onUnauthorized()
    }
}
