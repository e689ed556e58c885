/*
 * Prepares process-wide state once when the app process starts. It keeps the application context
 * in the companion, then fills Global with the persistence manager and the server caller. It then
 * calls setup on each notification channel and starts ViewPump.
 */
package com.garvovik.letsgo.car.driver

import android.app.Application
import android.content.Context

import com.garvovik.letsgo.car.driver.commons.Global
import com.garvovik.letsgo.car.driver.commons.PersistenceManagerImplementation
import com.garvovik.letsgo.car.driver.commons.ServerCaller
import com.garvovik.letsgo.car.driver.ui.map.service.notificationChannels

import io.github.inflationx.viewpump.ViewPump

class DriverApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set first: the persistence manager reads the shared preferences through it.
        context = this
        Global.persistence = PersistenceManagerImplementation()
        Global.serverCaller = ServerCaller()
        notificationChannels.forEach { it.setup(this) }
        ViewPump.init(ViewPump.builder().build())
    }

    companion object {
        /**
         * Only onCreate sets this, and reading it before that throws.
         */
        lateinit var context: Context
            private set
    }
}
