/*
 * Delegate storing an Int as decimal text; missing or non-numeric text reads as null.
 */
package com.garvovik.letsgo.car.driver.commons

import android.content.SharedPreferences

class StoredIntValue(key: String, sharedPreferences: SharedPreferences) : StoredValue<Int>(key, transformToStored = { it.toString() }, fromStored = { it?.toIntOrNull()
})
