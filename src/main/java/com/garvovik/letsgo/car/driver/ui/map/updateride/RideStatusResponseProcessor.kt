/*
 * Turns the reply to a ride status change into a MapsInteractor callback that either confirms the
 * requested status or reports the server's current one.
 */
package com.garvovik.letsgo.car.driver.ui.map.updateride

import com.garvovik.letsgo.car.driver.commons.data.RideStatus
import com.garvovik.letsgo.car.driver.network.BaseResponseProcessor
import com.garvovik.letsgo.car.driver.network.BasicResponse
import com.garvovik.letsgo.car.driver.ui.map.MapsInteractor

import retrofit2.Response

class RideStatusResponseProcessor(private val mapsInteractor: MapsInteractor,
                                  private val status: RideStatus) : BaseResponseProcessor<RideStatusResponse>(mapsInteractor) {
    override fun onSuccess(response: Response<RideStatusResponse>) {
        if (response.body()?.status == BasicResponse.BASIC_SUCCESS) {
            mapsInteractor.onRideStatusUpdated(status, response.body()?.price ?: 35, response.body()?.passengerPhone)
        } else if (response.body()?.status == 1) {
            val outdatedStatus = response.body()?.rideStatus ?: "onTheWay"
            // valueOf throws if the string matches no RideStatus constant name.
            mapsInteractor.onOutdatedRideStatus(RideStatus.valueOf(outdatedStatus), response.body()?.price ?: 35, response.body()?.passengerPhone)
        }
    }
}
