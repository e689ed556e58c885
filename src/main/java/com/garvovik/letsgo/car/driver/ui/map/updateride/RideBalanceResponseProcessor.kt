/*
 * Handles the reply to a ride balance update and notifies the callback only when the body reports
 * basic success; any other status is ignored.
 */
package com.garvovik.letsgo.car.driver.ui.map.updateride

import com.garvovik.letsgo.car.driver.commons.data.RideStatus
import com.garvovik.letsgo.car.driver.network.BaseResponseProcessor
import com.garvovik.letsgo.car.driver.network.BasicResponse
import com.garvovik.letsgo.car.driver.network.NetworkInteractor
import com.garvovik.letsgo.car.driver.ui.map.RideBalanceUpdateCallback

import retrofit2.Response

class RideBalanceResponseProcessor(networkInteractor: NetworkInteractor,
                                   private val callback: RideBalanceUpdateCallback,
                                   private val status: RideStatus) : BaseResponseProcessor<RideStatusResponse>(networkInteractor) {
    override fun onSuccess(response: Response<RideStatusResponse>) {
        if (response.body()?.status == BasicResponse.BASIC_SUCCESS) {
            // The status given at construction is passed back rather than read from the reply, and
            // a missing body gives a price of 35.
            callback.onRideBalanceUpdated(status, response.body()?.price ?: 35)
        }
    }

}
