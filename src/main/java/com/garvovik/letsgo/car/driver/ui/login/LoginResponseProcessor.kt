/*
 * Turns a successful HTTP login response into the interactor's success step, but only when the
 * body's status equals BASIC_SUCCESS. A null body or any other status does nothing here.
 */
package com.garvovik.letsgo.car.driver.ui.login

import com.garvovik.letsgo.car.driver.network.BaseResponseProcessor
import com.garvovik.letsgo.car.driver.network.BasicResponse
import retrofit2.Response

class LoginResponseProcessor(private val loginInteractor: LoginInteractor)
    : BaseResponseProcessor<LoginResponse>(loginInteractor){
    override fun onSuccess(response: Response<LoginResponse>) {
        if (response.body()?.status == BasicResponse.BASIC_SUCCESS) {
            loginInteractor.onLoggedInSuccessfully(response.body()?.driverDto)
        }
    }
}
