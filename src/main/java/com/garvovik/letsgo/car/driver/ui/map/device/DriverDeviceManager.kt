/*
 * Keeps the server's record of this device current. setUp fetches the latest stored record in the
 * background and keeps it in driverDevice. The fetch's after block then compares that record's
 * lastUpdated with now. When no record exists, or the record is at least a day old, the code
 * builds a fresh record from the Android build, settings and package data and upserts it. Both
 * server calls go through makeNetworkCall, which sets a loading LiveData to true before the work
 * and back to false after it.
 */
package com.garvovik.letsgo.car.driver.ui.map.device

import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.lifecycle.MutableLiveData
import com.garvovik.letsgo.car.driver.DriverApp
import com.garvovik.letsgo.car.driver.commons.Global
import com.garvovik.letsgo.car.driver.commons.makeNetworkCall
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class DriverDeviceManager {

    /**
     * Stays null until the fetch's background work assigns the server's record.
     */
    private var driverDevice: DriverDeviceDto? = null
    private val getDriverDeviceLoading = MutableLiveData<Boolean>()
    private val upsertDriverDeviceLoading = MutableLiveData<Boolean>()

    /**
     * Only starts the fetch, and the staleness check follows from the fetch's after callback.
     */
    fun setUp() {
        getDriverDevice()
    }

    /**
     * The staleness check runs in the after block, once backgroundWork has had its chance to set
     * driverDevice.
     */
    private fun getDriverDevice() = makeNetworkCall(
        before = {
            getDriverDeviceLoading.value = true
        },
        after = {
            getDriverDeviceLoading.value = false
            updateDriverDevice(driverDevice)
        },
        backgroundWork = {
            val response: GetLatestDriverDeviceDto.ResponseDto =
                Global.serverCaller.getLatestDriverDevice()
            driverDevice = response.device
        }
    )

    /**
     * Catches every Throwable and prints its trace, so a failed check or submission does not
     * escape the after callback.
     */
    private fun updateDriverDevice(device: DriverDeviceDto?) {
        try {
            updateDriverDeviceUnsafe(device)
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }
    }

    // Submits fresh device info when none is stored or the stored record is at least a day old.
    private fun updateDriverDeviceUnsafe(device: DriverDeviceDto?) {
        // For example, a record 30 hours old gives inWholeDays 1 and is resubmitted. A record 23
        // hours old gives 0 and yields null, so nothing is sent.
        val deviceToSubmit = when {
            device == null -> getDeviceInfo()
            (System.currentTimeMillis() - device.lastUpdated.milliSeconds)
                .toDuration(DurationUnit.MILLISECONDS).inWholeDays >= 1 -> getDeviceInfo()
            else -> null
        }
        if (deviceToSubmit != null) {
            upsertDriverDevice(deviceToSubmit)
        }
    }

    private fun getDeviceInfo(): DriverDeviceDto {
        // ANDROID_ID serves as deviceUuid.
        val deviceUuid =
            Settings.Secure.getString(DriverApp.context.contentResolver, Settings.Secure.ANDROID_ID)
        // Falls back to version 1 when the app's own package cannot be looked up.
        val appVersion = try {
            val pInfo = DriverApp.context.packageManager.getPackageInfo(DriverApp.context.packageName, 0)
            pInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            1
        }
        return DriverDeviceDto(
            id = null,
            driverId = 1,
            model = Build.MODEL,
            manufacturer = Build.MANUFACTURER,
            currentOs = Build.VERSION.RELEASE,
            appVersion = appVersion.toString(),
            lastUpdated = DateTimeDto(System.currentTimeMillis()),
            deviceUuid = deviceUuid
        )
    }

    /**
     * The server's reply is not read, and driverDevice is not updated afterwards.
     */
    private fun upsertDriverDevice(device: DriverDeviceDto) = makeNetworkCall(
        before = {
            upsertDriverDeviceLoading.value = true
        },
        after = {
            upsertDriverDeviceLoading.value = false
        },
        backgroundWork = {
            val request = UpsertDriverDeviceDto.RequestDto(device)
            Global.serverCaller.upsertDriverDevice(request)
        }
    )
}
