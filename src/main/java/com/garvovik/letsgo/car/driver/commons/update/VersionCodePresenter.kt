/*
 * Asks the server whether the app's version code is outdated and reports the result to the view.
 * checkVersionCode runs the ServerCaller request inside the makeNetworkCall block. It then
 * switches to Dispatchers.Main before it calls the view. Status 1 shows the permissive outdated
 * notice and status 2 the non-permissive one.
 */
package com.garvovik.letsgo.car.driver.commons.update

import com.garvovik.letsgo.car.driver.commons.ServerCaller
import com.garvovik.letsgo.car.driver.commons.makeNetworkCall
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class VersionCodePresenter(val view: VersionCodeView) {
    fun checkVersionCode(versionCode: Int) {
        makeNetworkCall {
            val response = ServerCaller().checkVersionCode(versionCode)
            // The view methods run on the main dispatcher because they update the UI.
            withContext(Dispatchers.Main) {
                // Any status other than 1 or 2 leaves the view unchanged.
                when (response.status) {
                    PERMISSIVELY_OUTDATED -> {
                        view.showAppIsOutdated(true)
                    }
                    OUTDATED -> {
                        view.showAppIsOutdated(false)
                    }
                }
            }
        }
    }
}

// Response statuses returned by the version check
private const val PERMISSIVELY_OUTDATED = 1
private const val OUTDATED = 2
