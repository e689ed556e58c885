/*
 * Holds an optional incentive amount attached to a ride's price.
 */
package com.garvovik.letsgo.car.driver.commons.data

data class PublicPriceDetails(val incentive: Double?)
