/*
 * Links DashboardPresenter to the network layer. It reads the stored driver identity from
 * PersistenceManager and passes dashboard and payment requests to ServerCaller. Each request
 * passes this object as the NetworkInteractor, which exposes the presenter.
 */
package com.garvovik.letsgo.car.driver.ui.dashboard

import com.garvovik.letsgo.car.driver.commons.PersistenceManager
import com.garvovik.letsgo.car.driver.commons.ServerCaller
import com.garvovik.letsgo.car.driver.commons.driver.DriverDto
import com.garvovik.letsgo.car.driver.network.NetworkInteractor

class DashboardInteractor(
        override val presenter: DashboardPresenter,
        private val persistenceManager: PersistenceManager,
        private val serverCaller: ServerCaller
) : NetworkInteractor {

    /**
     * Read again from persistenceManager on each access rather than cached.
     */
    val driverIdentity: DriverDto?
        get() = persistenceManager.identity

    fun loadDashboardData(onDataLoaded: (DashboardDataDto) -> Unit) {
        serverCaller.loadDashboardData(onDataLoaded, this)
    }

    fun getPaymentInfo(driverPaymentInfo: DriverPaymentInfo, onPaymentDataLoaded: (PaymentInfoDto) -> Unit) {
        serverCaller.loadPaymentData(driverPaymentInfo, onPaymentDataLoaded, this)
    }
}
