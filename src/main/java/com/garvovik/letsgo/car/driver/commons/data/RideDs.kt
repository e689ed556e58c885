/*
 * Describes one ride: pickup, optional destination, car type, price, passenger, currency, status
 * and ride type.
 */
package com.garvovik.letsgo.car.driver.commons.data

import com.garvovik.letsgo.car.driver.commons.dto.CarTypeDto
import java.util.Date

/**
 * Destination, price, status, phone, ride type and id are var, so they can change after creation;
 * id is null unless given.
 */
data class RideDs(val pickupLat: Double, val pickupLng: Double,
                  val pickupAddress: String, var destLat: Double?,
                  var destLng: Double?, var destAddress: String?,
                  val carType: CarTypeDto, val notes: String = "", var price: Int?,
                  val time: Date, var status: RideStatus, val passengerName: String, var passengerPhone: String,
                  var rideType: RideType, val bookingKey: String, val currencyName: String, val currencyId: Int, var id: Long? = null, val priceDetails: PublicPriceDetails?)
