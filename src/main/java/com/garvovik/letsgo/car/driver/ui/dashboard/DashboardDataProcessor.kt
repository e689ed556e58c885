/*
 * Handles the dashboard HTTP response and hands its DashboardDataDto to the supplied callback.
 */
package com.garvovik.letsgo.car.driver.ui.dashboard

import com.garvovik.letsgo.car.driver.network.BaseResponseProcessor
import com.garvovik.letsgo.car.driver.network.BasicResponse
import com.garvovik.letsgo.car.driver.network.NetworkInteractor
import retrofit2.Response

class DashboardDataProcessor(
        val onDataLoaded: (DashboardDataDto) -> Unit, val interactor: NetworkInteractor
) : BaseResponseProcessor<DashboardResponse>(interactor) {
    override fun onSuccess(response: Response<DashboardResponse>) {
        // Any other status, or a missing body, is ignored without a callback.
        if (response.body()?.status == BasicResponse.BASIC_SUCCESS) {
            // If dataDto is null, the elvis return exits before the callback runs.
            onDataLoaded(response.body()?.dataDto ?: return)
        }
    }
}
