/*
 * An empty class whose instances carry no data, only their type.
 */
package com.garvovik.letsgo.car.driver.fcm.ridecancel

class RideCancelledEvent
