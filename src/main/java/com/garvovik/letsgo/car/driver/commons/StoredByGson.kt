package com.garvovik.letsgo.car.driver.commons

import com.google.gson.Gson

private val gson = Gson()

/**
 * Keeps the value as Gson JSON; null is stored as the JSON null and reads back as null.
 */
class StoredByGson<T>(key: String, clazz: Class<T>) : StoredValue<T>(
    key,
    transformToStored = { gson.toJson(it) },
    fromStored = { gson.fromJson(it, clazz) }
)
