/*
 * Passes payment-log, balance-transfer and recipient-lookup requests from the presenter straight
 * to ServerCaller, adding no logic of its own. It implements NetworkInteractor, and getPaymentLog
 * hands itself to the call, while the transfer and recipient methods forward whatever
 * NetworkInteractor their caller supplies. The balance transfer comes in two forms: one with
 * success and failure callbacks, and one suspend function that returns the response.
 */
package com.garvovik.letsgo.car.driver.ui.dashboard.paymentlog

import com.garvovik.letsgo.car.driver.commons.PersistenceManager
import com.garvovik.letsgo.car.driver.commons.ServerCaller
import com.garvovik.letsgo.car.driver.commons.driver.DriverDto
import com.garvovik.letsgo.car.driver.network.BasicResponse
import com.garvovik.letsgo.car.driver.network.NetworkInteractor
import com.garvovik.letsgo.car.driver.ui.dashboard.RecipientInfoDto
import com.garvovik.letsgo.car.driver.ui.dashboard.TransferBalanceRequest
import com.garvovik.letsgo.car.driver.ui.dashboard.TransferBalanceResponseDto

class PaymentLogInteractor(override val presenter: PaymentLogPresenter,
                           private val persistenceManager: PersistenceManager,
                           private val serverCaller: ServerCaller
) : NetworkInteractor {

    /**
     * Read again from PersistenceManager on every access, so nothing is cached here.
     */
    val driverIdentity: DriverDto?
        get() = persistenceManager.identity

    fun getPaymentLog(onPaymentDataLoaded: (List<PaymentLogDto>) -> Unit) {
        serverCaller.getPaymentLog(onPaymentDataLoaded, this)
    }

    fun transferBalance(transferBalanceRequest: TransferBalanceRequest, onSuccess: (BasicResponse) -> Unit, onFailure: () -> Unit, networkInteractor: NetworkInteractor) {
        serverCaller.transferDriverBalance(transferBalanceRequest, onSuccess, onFailure, networkInteractor)
    }

    suspend fun transferBalance(transferBalanceRequest: TransferBalanceRequest): TransferBalanceResponseDto {
        return serverCaller.transferDriverBalance(transferBalanceRequest)
    }

    /**
     * The phone string is forwarded unchanged, and the only failure callback here is
     * onDriverNotFound.
     */
    fun getRecipientInfo(phone: String, onSuccess: (RecipientInfoDto) -> Unit, onDriverNotFound: () -> Unit, networkInteractor: NetworkInteractor) {
        serverCaller.getRecipientInfo(phone, onSuccess, onDriverNotFound, networkInteractor)
    }

}
