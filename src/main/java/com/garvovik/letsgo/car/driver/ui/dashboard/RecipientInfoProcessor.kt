/*
 * Sends a successful recipient lookup to the found or not-found callback, based on its status
 * code.
 */
package com.garvovik.letsgo.car.driver.ui.dashboard

import com.garvovik.letsgo.car.driver.network.BaseResponseProcessor
import com.garvovik.letsgo.car.driver.network.NetworkInteractor
import retrofit2.Response

class RecipientInfoProcessor(
    val onDataLoaded: (RecipientInfoDto) -> Unit,
    val onDriverNotFound : () -> Unit,
    val interactor: NetworkInteractor
    ) : BaseResponseProcessor<RecipientInfoDto>(interactor) {

    /**
     * A null body gives a null status, which matches no branch. Statuses other than 0 and 2 also
     * fall through, so neither callback runs and no error is reported from here.
     */
    override fun onSuccess(response: Response<RecipientInfoDto>) {
        val status = (response.body())?.status
        when (status) {
            RecipientInfoDto.DRIVER_FOUND -> {
                val data = response.body() ?: return
                onDataLoaded(data)

            }
            RecipientInfoDto.DRIVER_NOT_FOUND -> {
                onDriverNotFound()
            }
        }
    }
}
