package com.garvovik.letsgo.car.driver.commons

/**
 * Reified T lets callers omit the class, but generic arguments are erased, so List<Foo> passes
 * only List.
 */
inline fun<reified T> storedByGson(key: String) = StoredByGson<T>(key, T::class.java)
