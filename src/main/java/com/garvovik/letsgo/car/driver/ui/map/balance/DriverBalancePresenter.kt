/*
 * Requests the driver balance once the view is ready and dismisses the map screen's progress
 * dialog when the response arrives.
 */
package com.garvovik.letsgo.car.driver.ui.map.balance

import com.garvovik.letsgo.car.driver.network.NetworkPresenter
import com.garvovik.letsgo.car.driver.ui.map.MapsActivity

class DriverBalancePresenter(val view: MapsActivity) : NetworkPresenter(view){

    /**
     * Must be assigned before onViewReady runs, or reading it throws.
     */
    lateinit var interactor: DriverBalanceInteractor

    fun onViewReady(){
        interactor.getDriverBalance {
            onDataLoaded(it.balanceDto)
        }
    }

    private fun onDataLoaded(driverBalance: BalanceDto) {
        view.dismissProgressDialog()
    }
}
