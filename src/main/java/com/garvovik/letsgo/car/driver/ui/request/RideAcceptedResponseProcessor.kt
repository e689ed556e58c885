/*
 * Turns the server's reply to a ride-accept request into one of two callbacks, chosen by the
 * status field of the BasicResponse body.
 */
package com.garvovik.letsgo.car.driver.ui.request

import com.garvovik.letsgo.car.driver.network.BaseResponseProcessor
import com.garvovik.letsgo.car.driver.network.BasicResponse
import com.garvovik.letsgo.car.driver.network.NetworkInteractor
import retrofit2.Response

class RideAcceptedResponseProcessor(private val onRideAccepted: () -> Unit,
                                    private val onRideCannotBeAccepted: () -> Unit,
                                    networkInteractor: NetworkInteractor) :
        BaseResponseProcessor<BasicResponse>(networkInteractor) {
    override fun onSuccess(response: Response<BasicResponse>) {
        // A null body or any other status calls neither callback.
        when (response.body()?.status) {
            DriverAcceptRide.ACCEPTED_SUCCESSFULLY -> onRideAccepted()
            DriverAcceptRide.REQUEST_ALREADY_ACCEPTED -> onRideCannotBeAccepted()
        }
    }
}
