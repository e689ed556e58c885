/*
 * Calls successCallBack with no arguments for replies the parent accepts and ignores the body;
 * errors go through the parent's interactor.
 */
package com.garvovik.letsgo.car.driver.network

import retrofit2.Response

class SimpleResponseProcessor(val successCallBack: () -> Unit,
                              networkInteractor: NetworkInteractor)
    : BaseResponseProcessor<BasicResponse>(networkInteractor) {
    override fun onSuccess(response: Response<BasicResponse>) {
        successCallBack.invoke()
    }
}
