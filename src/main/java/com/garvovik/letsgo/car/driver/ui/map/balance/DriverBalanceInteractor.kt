/*
 * Connects the balance presenter to the server and reads the stored driver identity from
 * PersistenceManager on every access.
 */
package com.garvovik.letsgo.car.driver.ui.map.balance

import com.garvovik.letsgo.car.driver.commons.PersistenceManager
import com.garvovik.letsgo.car.driver.commons.ServerCaller
import com.garvovik.letsgo.car.driver.commons.driver.DriverDto
import com.garvovik.letsgo.car.driver.network.NetworkInteractor

class DriverBalanceInteractor(override val presenter: DriverBalancePresenter, private val persistenceManager: PersistenceManager, private val serverCaller: ServerCaller) : NetworkInteractor{

    val driverIdentity: DriverDto? get() = persistenceManager.identity

    /**
     * Passes itself to ServerCaller as the NetworkInteractor that receives connection and unknown
     * errors.
     */
    fun getDriverBalance(onBalanceLoaded: (BalanceResponse) -> Unit){
        serverCaller.getDriverBalance(onBalanceLoaded , this)
    }
}
