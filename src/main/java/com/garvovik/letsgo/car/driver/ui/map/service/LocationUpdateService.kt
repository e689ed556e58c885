/*
 * Runs location reporting as an Android service that start intents and bound clients control. A
 * start intent carrying the boolean extra "start" set to true reads the persisted car type and, if
 * it is active, enters the foreground, sends one location to the server and opens the web socket.
 * Any other start intent only leaves the foreground. The location and interactor objects are built
 * lazily as a chain, so the first use in onCreate constructs them. The location connection and
 * socket stay open until onDestroy.
 */
package com.garvovik.letsgo.car.driver.ui.map.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import android.view.LayoutInflater
import com.google.android.gms.common.api.Status
import com.garvovik.letsgo.car.driver.commons.Global
import com.garvovik.letsgo.car.driver.commons.dto.isInactive
import com.garvovik.letsgo.car.driver.fcm.PushMessagesHandler
import com.garvovik.letsgo.car.driver.ui.map.DeviceLocationEnabler
import com.garvovik.letsgo.car.driver.ui.map.DeviceLocationManager
import com.garvovik.letsgo.car.driver.ui.map.LocationPermissionManager
import com.garvovik.letsgo.car.driver.ui.map.persistence.DriverPersistenceManagerImp

class LocationUpdateService : Service() {

    private val binder = LocationUpdateServiceBinder(this)

    private val driverPersistenceManager: DriverPersistenceManagerImp by lazy {
        DriverPersistenceManagerImp(this)
    }

    private val permissionManager: LocationPermissionManager by lazy {
        val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        LocationPermissionManager(this, layoutInflater, ::requestLocationPermission)
    }

    private val deviceLocationEnabler: DeviceLocationEnabler by lazy {
        DeviceLocationEnabler(::requestEnablingLocation, this)
    }

    private val locationManager: DeviceLocationManager by lazy {
        DeviceLocationManager(this, permissionManager, deviceLocationEnabler)
    }

    private val locationUpdaterInteractor: LocationUpdaterInteractor by lazy {
        LocationUpdaterInteractor(locationManager, Global.serverCaller, driverPersistenceManager)
    }

    private val driverActiveNotificationManager by lazy {
        DriverActiveNotificationManager(this)
    }

    /**
     * Built when the service object is created, not lazily, so PushMessagesHandler receives the
     * service before onCreate runs.
     */
    private val webSocketClientManager = WebSocketClientManager(PushMessagesHandler(this))

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY restarts can deliver a null intent, and a null intent falls into the stop
        // branch.
        if (intent?.getBooleanExtra("start", false) == true) {
            sendLocation()
        } else {
            stopSendingLocation()
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent): IBinder? = binder

    private fun sendLocation() {

        val currentCarType = driverPersistenceManager.currentCarType

        // Logged before the inactive check, so inactive starts are still reported.
        locationUpdaterInteractor.remoteLog("LocationUpdaterService currentRole: $currentCarType")

        // An inactive car type only logs a warning here: no foreground notification, no location
        // send and no socket.
        if (currentCarType.isInactive()) {
            Log.w("LocationUpdateService", "current role inactive")
        } else {
            driverActiveNotificationManager.startForeground(currentCarType)
            locationUpdaterInteractor.sendLocation()
            webSocketClientManager.initWebSocket()
        }
    }

    /**
     * Public so bound clients can call it. It leaves the location connection and web socket open;
     * onDestroy closes those.
     */
    fun stopSendingLocation() {
        driverActiveNotificationManager.stopForeground()
    }

    override fun onCreate() {
        super.onCreate()
        locationManager.connect()
    }

    override fun onDestroy() {
        // Shuts down the location connection and socket before the framework's teardown in
        // super.onDestroy.
        locationManager.disconnect()
        webSocketClientManager.closeWebSocket()
        super.onDestroy()
    }

    private fun requestEnablingLocation(status: Status) {
        // It is not possible to show dialogs from services.
    }

    /**
     * Callback given to LocationPermissionManager; permission requests that arrive here are
     * dropped.
     */
    private fun requestLocationPermission(permissionsArray: Array<String>) {}
}
