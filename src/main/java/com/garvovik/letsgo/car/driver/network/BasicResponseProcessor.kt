/*
 * Turns replies the parent accepts into successCallBack calls, and null bodies or transport
 * failures into onFailureCallback.
 */
package com.garvovik.letsgo.car.driver.network

import retrofit2.Call
import retrofit2.Response

class BasicResponseProcessor(
        private val successCallBack: (response: BasicResponse) -> Unit,
        private val onFailureCallback: () -> Unit,
        networkInteractor: NetworkInteractor)
    : BaseResponseProcessor<BasicResponse>(networkInteractor) {

    override fun onSuccess(response: Response<BasicResponse>) {
        (response.body() ?: return onFailureCallback()).let(successCallBack)
    }

    /**
     * Replaces the parent's handler, so transport failures skip the interactor's
     * onConnectionError.
     */
    override fun onFailure(call: Call<BasicResponse>, t: Throwable) {
        onFailureCallback()
    }
}
