/*
 * Stamps each outgoing OkHttp request with the app's version code and the device's Android API
 * level and release, then passes the copied request on down the chain.
 */
package com.garvovik.letsgo.car.driver.network

import android.content.pm.PackageManager
import android.os.Build
import com.garvovik.letsgo.car.driver.DriverApp
import okhttp3.Interceptor
import okhttp3.Response

class AppVersionInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val version = try {
            val packageInfo = DriverApp.context.packageManager.getPackageInfo(DriverApp.context.packageName, 0)
            packageInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            // A failed package lookup falls back to version 1, so the header is still sent.
            1
        }

        val newRequest = original.newBuilder().apply {
            header("VersionCode", "$version")
            header("AndroidCode", "${Build.VERSION.SDK_INT}")
            header("AndroidVersion", Build.VERSION.RELEASE)
        }.build()
        return chain.proceed(newRequest)
    }
}
