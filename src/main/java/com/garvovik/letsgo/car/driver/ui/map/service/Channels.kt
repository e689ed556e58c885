/*
 * Gathers the three channel objects into one list.
 */
package com.garvovik.letsgo.car.driver.ui.map.service

val notificationChannels = arrayListOf<AbstractNotificationChannel>(DefaultNotificationChannel, DriverActiveNotificationChannel, RidesNotificationChannel)
