/*
 * Delegate storing a String; null is written as empty text, and a missing key reads as empty.
 */
package com.garvovik.letsgo.car.driver.commons

import android.content.SharedPreferences

class StoredStringValue(key: String, sharedPreferences: SharedPreferences) : StoredValue<String>(key, defaultValue = "", transformToStored = { it ?: ""}, fromStored = {it})
