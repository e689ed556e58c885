/*
 * Handles a successful HTTP reply to the rides request by passing the ride list to the interactor.
 */
package com.garvovik.letsgo.car.driver.ui.previous_rides

import com.garvovik.letsgo.car.driver.network.BaseResponseProcessor
import com.garvovik.letsgo.car.driver.network.BasicResponse
import retrofit2.Response

class RidesListResponseProcessor(val interactor: PreviousRidesInteractor) :
    BaseResponseProcessor<RidesListResponse>(interactor) {
    override fun onSuccess(response: Response<RidesListResponse>) {
        // A null body or a non-success status makes no interactor call.
        if (response.body()?.status == BasicResponse.BASIC_SUCCESS) {
            val list =
                response.body()?.rideList ?: return interactor.onUnknownError()
            interactor.onRidesListReceived(list)
        }
    }
}
