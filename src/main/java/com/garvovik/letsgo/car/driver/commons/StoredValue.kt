package com.garvovik.letsgo.car.driver.commons

import android.content.Context
import android.content.SharedPreferences

import com.garvovik.letsgo.car.driver.DriverApp

import kotlin.reflect.KProperty

/**
 * A property kept as text under key in the app's shared preferences. A missing key, or text that
 * fromStored turns into null, reads as defaultValue.
 */
open class StoredValue<T>(
    private val key: String,
    private val defaultValue: T? = null,
    private val transformToStored: (T?) -> String,
    private val fromStored: (String?) -> T?
) {
    private val sharedPreferences: SharedPreferences
        get() = DriverApp.context.getSharedPreferences(PersistenceManagerImplementation.PREFS_NAME, Context.MODE_PRIVATE)

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T? =
        fromStored(sharedPreferences.getString(key, null)) ?: defaultValue

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        sharedPreferences.edit().putString(key, transformToStored(value)).apply()
    }
}
