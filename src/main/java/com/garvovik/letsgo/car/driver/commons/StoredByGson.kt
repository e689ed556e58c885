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

/**
 * Reified T lets callers omit the class, but generic arguments are erased, so List<Foo> passes
 * only List.
 */
inline fun<reified T> storedByGson(key: String) = StoredByGson<T>(key, T::class.java)
