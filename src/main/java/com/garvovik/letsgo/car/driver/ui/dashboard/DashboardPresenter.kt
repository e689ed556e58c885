/*
 * Runs the dashboard screen. On start it requests data and shows the stored driver with a progress
 * dialog. The dialog is dismissed when the data or a payment URL arrives, before that data is
 * shown or the URL is opened.
 */
package com.garvovik.letsgo.car.driver.ui.dashboard

import com.garvovik.letsgo.car.driver.network.NetworkPresenter

class DashboardPresenter(val view: DashboardActivity) : NetworkPresenter(view) {

    /**
     * setInteractor must run before onViewReady or onPaymentRequested, or the lateinit read
     * throws.
     */
    private lateinit var interactor: DashboardInteractor

    fun setInteractor(interactor: DashboardInteractor) {
        this.interactor = interactor
    }

    fun onViewReady() {
        interactor.loadDashboardData(this::onDataLoaded)
        // With no stored identity, logout() is called and the method returns here. The data
        // request above has already been sent, but the dialog and payment button setup are
        // skipped.
        view.showDriverData(interactor.driverIdentity ?: return view.logout())
        view.showLoadingProgressDialog()
        view.setOnPaymentLogButtonAction()
    }

    fun onDataLoaded(dashboardDataDto: DashboardDataDto) {
        view.dismissProgressDialog()
        view.onDataLoaded(dashboardDataDto)
    }

    fun onPaymentRequested(driverPaymentInfo: DriverPaymentInfo) {
        interactor.getPaymentInfo(driverPaymentInfo, this::onPaymentDataLoaded)
        view.showLoadingProgressDialog()
    }

    private fun onPaymentDataLoaded(paymentInfoDto: PaymentInfoDto) {
        view.dismissProgressDialog()
        view.redirectToPaymentUrl(paymentInfoDto.url)
    }
}
