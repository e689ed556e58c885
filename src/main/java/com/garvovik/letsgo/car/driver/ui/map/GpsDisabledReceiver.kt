/*
 * Restarts the map screen when the device's location providers change while a logged-in driver's
 * current car type is not inactive. It reads the login flag from Global.persistence and the car
 * type from a DriverPersistenceManagerImp built for each broadcast, and ignores the broadcast
 * otherwise.
 */
package com.garvovik.letsgo.car.driver.ui.map

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import com.garvovik.letsgo.car.driver.commons.Global
import com.garvovik.letsgo.car.driver.commons.dto.isInactive
import com.garvovik.letsgo.car.driver.ui.map.persistence.DriverPersistenceManagerImp

class GpsDisabledReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // This fires on any provider change, turning on as well as off.
        if (intent.action?.matches(LocationManager.PROVIDERS_CHANGED_ACTION.toRegex()) == true) {
            // Make sure it's the proper action
            val driverPersistenceManagerImp = DriverPersistenceManagerImp(context)
            if (Global.persistence.isLoggedIn && !driverPersistenceManagerImp.currentCarType.isInactive()) { //driver is active.
                // Create and fire restart intent
                val intentLoadNewActivity = Intent(context, MapsActivity::class.java)
                // FLAG_ACTIVITY_CLEAR_TASK takes effect only together with NEW_TASK; together they
                // clear the existing task and start MapsActivity as its new root.
                intentLoadNewActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intentLoadNewActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intentLoadNewActivity)
            }
        }
    }
}
