/*
 * Describes the dashboard payload that Gson parses from the server's JSON, mapping each snake_case
 * key to a property through SerializedName. It holds the driver's vehicle, balance, ride counts
 * and a nested profile group, and is passed as one object to the dashboard screen.
 */
package com.garvovik.letsgo.car.driver.ui.dashboard

import com.google.gson.annotations.SerializedName

/**
 * Gson matches fields by the key strings, so renaming a Kotlin property leaves parsing unchanged
 * but editing a key string does not; only model is declared nullable.
 */
data class DashboardDataDto(
    @SerializedName("vehicle")
    val vehicle: String,
    @SerializedName("model")
    val model: String?,
    @SerializedName("plate_no")
    val plate: String,
    @SerializedName("license_number") var licenseNumber: String,
    @SerializedName("balance") var balance: Double,
    @SerializedName("currency")
    val currency: String,
    @SerializedName("total_rides_num") var totalRidesNum: Long,
    @SerializedName("completed_rides_num") var completedRidesNum: Long,
    @SerializedName("profile_group") var profileGroup: ProfileGroup,
    @SerializedName("minimum_balance") val minimumBalance: Double,
    @SerializedName("completed_rides_current_month_num") val numOfCompletedRidesThisMonth: Int,
    @SerializedName("cancelled_rides_current_month_num") val numOfCancelledRidesThisMonth: Int,

    @SerializedName("cancelled_after_on_the_way_num") val numOfCancelledAfterOnTheWay: Int,
    @SerializedName("cancelled_after_on_the_way_current_month_num")val numOfCancelledAfterOnTheWayThisMonth: Int,

    @SerializedName("driver_id") val driverId: Int,
    @SerializedName("active_time_in_minutes") val activeTimeInMinutes: Int

) {
    /**
     * Nested object read from the profile_group key and parsed by the same key rules.
     */
    data class ProfileGroup(
        @SerializedName("name")
        val name: String,
        @SerializedName("commission")
        val commission: Double,
        @SerializedName("is_commission_percentage")
        val isCommissionPercentage: Boolean
    )
}
