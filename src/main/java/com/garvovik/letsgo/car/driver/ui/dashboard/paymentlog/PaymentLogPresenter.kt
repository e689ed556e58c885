/*
 * Drives the payment log screen and its driver-to-driver balance transfer. It loads the payment
 * list into the activity, looks up a recipient by phone, and then sends a transfer to that
 * recipient. A successful lookup stores the recipient in recipientInfoDto, and transferBalance
 * reads it, so a transfer can only be sent after a lookup succeeds. Outcomes are reported to the
 * activity or to the BalanceTransferController that is passed in.
 */
package com.garvovik.letsgo.car.driver.ui.dashboard.paymentlog

import com.garvovik.letsgo.car.driver.commons.makeNetworkCall
import com.garvovik.letsgo.car.driver.network.BasicResponse
import com.garvovik.letsgo.car.driver.network.NetworkPresenter
import com.garvovik.letsgo.car.driver.ui.dashboard.BalanceTransferController
import com.garvovik.letsgo.car.driver.ui.dashboard.RecipientInfoDto
import com.garvovik.letsgo.car.driver.ui.dashboard.TransferBalanceRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PaymentLogPresenter(val view: PaymentLogActivity) : NetworkPresenter(view) {
    /**
     * setInteractor must be called before getRecipientInfo, transferBalance or onViewReady, or
     * reading this lateinit field throws.
     */
    private lateinit var interactor: PaymentLogInteractor

    fun setInteractor(interactor: PaymentLogInteractor) {
        this.interactor = interactor
    }

    /**
     * Cleared at the start of every lookup, so a failed or pending lookup never leaves an earlier
     * recipient as the transfer target.
     */
    internal var recipientInfoDto: RecipientInfoDto? = null

    fun getRecipientInfo(recipientDriverPhone: String, balanceTransferController: BalanceTransferController) {
        recipientInfoDto = null
        // Only the exact empty string is rejected here, so a phone of spaces still goes to the
        // interactor.
        if (recipientDriverPhone == "") {
            balanceTransferController.showIncorrectPhoneError()
            return
        }
        balanceTransferController.showProgressDialog()

        // On success the result is shown and kept for transferBalance; on failure the driver is
        // reported not found.
        interactor.getRecipientInfo(recipientDriverPhone, {
            balanceTransferController.showTransferBalanceLayout(it)
            recipientInfoDto = it
        }, {
            balanceTransferController.onDriverNotFound()
        }, balanceTransferController)
    }

    fun transferBalance(balanceAmount: Double, balanceTransferController: BalanceTransferController) {
        // With no looked-up recipient, or one whose id is null, the phone error is shown and
        // nothing is sent.
        val recipientDriverId = (recipientInfoDto?.id) ?: kotlin.run {
            balanceTransferController.showIncorrectPhoneError()
            return
        }

        // Zero or negative amounts, such as -5.0, are rejected before any progress dialog appears.
        if (balanceAmount.toString() == "0" || balanceAmount <= 0) {
            balanceTransferController.showIncorrectBalanceError()
            return
        }
        balanceTransferController.showProgressDialog()

        // The after block dismisses the progress dialog and re-enables buttons whatever the
        // outcome.
        makeNetworkCall(onError = {
            balanceTransferController.onConnectionError()
        },
            after = {
                balanceTransferController.dismissProgressDialogAndEnableButtons()
            }) {

            val response = interactor.transferBalance(TransferBalanceRequest(balanceAmount, recipientDriverId))
            // UI callbacks must run on the main thread.
            withContext(Dispatchers.Main) {
                // Status 2 means recipient not found, 5 insufficient balance, and 6 and 7 carry
                // the allowed minimum or maximum in response.data.
                when (response.status) {
                    BasicResponse.BASIC_SUCCESS -> {
                        balanceTransferController.onTransferSuccessfull()
                    }
                    2 -> {
                        balanceTransferController.onDriverNotFound()
                    }
                    5 -> {
                        balanceTransferController.onBalanceInsufficient()
                    }
                    6 -> {
                        balanceTransferController.onTransferLessThanMin(response.data.minAmount)
                    }
                    7 -> {
                        balanceTransferController.onTransferMoreThanMax(response.data.maxAmount)
                    }
                    else -> {
                        balanceTransferController.onUnknownError()
                    }
                }
            }
        }
    }

    fun onViewReady() {
        interactor.getPaymentLog(this::onDataLoaded)
        // The dialog shown here is dismissed in onDataLoaded.
        view.showLoadingProgressDialog()
    }

    internal fun onDataLoaded(paymentLog: List<PaymentLogDto>) {
        view.dismissProgressDialog()
        view.onDataLoaded(paymentLog)
    }
}
