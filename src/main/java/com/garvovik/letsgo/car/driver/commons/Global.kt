/*
 * Holds the app-wide server caller and persistence; both must be assigned before anything reads
 * them.
 */
package com.garvovik.letsgo.car.driver.commons

object Global {
    lateinit var serverCaller: ServerCaller
    lateinit var persistence: PersistenceManager
}
