/*
 * Defines the JSON shape of the previous-rides reply, read through Gson's SerializedName keys, as
 * a list of ride entries on top of BasicResponse's status. Each entry holds pickup and destination
 * data, a car type, passenger details, booking identifiers, currency and optional public price
 * details. RequestStatus names a ride's state and turns it into a localized label through the
 * given Context. The toDs extension turns the price-details DTO into PublicPriceDetails.
 */
package com.garvovik.letsgo.car.driver.ui.previous_rides

import android.content.Context
import com.google.gson.annotations.SerializedName
import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.commons.data.PublicPriceDetails
import com.garvovik.letsgo.car.driver.commons.data.RideType
import com.garvovik.letsgo.car.driver.commons.dto.CarTypeDto
import com.garvovik.letsgo.car.driver.network.BasicResponse
import java.util.ArrayList

data class RidesListResponse(
    @SerializedName("rides") val rideList: ArrayList<RidesListDto>
) : BasicResponse() {
    /**
     * Destination coordinates and address, price and public price details are the only nullable
     * fields, so code reading a ride must handle rides that have none of them.
     */
    data class RidesListDto(
        @SerializedName("pickup_lat") val pickupLat: Double,
        @SerializedName("pickup_lnt") val pickupLng: Double,
        @SerializedName("pickup_address") val pickupAddress: String,
        @SerializedName("dest_lat") var destLat: Double?,
        @SerializedName("dest_lng") var destLng: Double?,
        @SerializedName("dest_address") var destAddress: String?,

        @SerializedName("car_type_dto") val carTypeDto: CarTypeDto,

        @SerializedName("notes") val notes: String,
        @SerializedName("price") val price: Int?,
        @SerializedName("time") val time: Long,
        @SerializedName("status") var status: RequestStatus,
        @SerializedName("passenger_name") val passengerName: String,

        @SerializedName("passenger_phone") val passengerPhone: String,
        @SerializedName("ride_type") val rideType: RideType,
        @SerializedName("id") var id: Long,
        @SerializedName("booking_key") var bookingKey: String,

        @SerializedName("currency_id") var currencyId: Int,
        @SerializedName("currency_name") var currencyName: String,
        @SerializedName("public_price_details") var publicPriceDetails: PublicPriceDetailsDto?
    )

    class PublicPriceDetailsDto(
        @SerializedName("incentive") val incentive: Double?
    )

    /**
     * No constant has a SerializedName, so Gson matches the JSON "status" text against the
     * constant names exactly; renaming a constant changes which wire value it accepts.
     */
    enum class RequestStatus {
        notAccepted,
        driverRejected,
        driverCanceled,
        passengerCanceled,
        adminCanceled,
        completed,
        accepted;

        /**
         * The when has no else branch and covers all seven constants, so adding a constant will
         * not compile until it gets a string here.
         */
        fun getUiName(context: Context): String {
            return when (this) {
                notAccepted -> context.getString(R.string.not_accepted)
                accepted -> context.getString(R.string.accepted)
                passengerCanceled -> context.getString(R.string.passenger_canceled)
                driverRejected -> context.getString(R.string.driver_rejected)
                driverCanceled -> context.getString(R.string.driver_canceled)
                adminCanceled -> context.getString(R.string.admin_canceled)
                completed -> context.getString(R.string.completed)
            }
        }
    }
}

/**
 * Only incentive is carried over, and a null incentive stays null.
 */
fun RidesListResponse.PublicPriceDetailsDto.toDs(): PublicPriceDetails {
    return PublicPriceDetails(incentive)
}
