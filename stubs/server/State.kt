package stubs.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import java.io.File

/**
 * The backend stand-in's whole state: read from data.json, then changed only by the requests it
 * answers (and by tests, which may change it directly while holding the server's lock). Times in
 * the file are relative to the moment it is loaded ("starts_in_minutes", "minutes_ago").
 */
class State {
    var currency = Currency()
    @SerializedName("oauth_client") var oauthClient = OAuthClient()
    var version = VersionRules()
    var transfer = TransferLimits()
    @SerializedName("minimum_balance") var minimumBalance = 0.0
    @SerializedName("profile_groups") var profileGroups = mutableListOf<ProfileGroup>()
    @SerializedName("car_types") var carTypes = mutableListOf<CarType>()
    var drivers = mutableListOf<Driver>()
    var rides = mutableListOf<Ride>()
    var payments = mutableListOf<Payment>()
    var notifications = mutableListOf<Notification>()
    var targets = mutableListOf<Target>()
    @SerializedName("driver_targets") var driverTargets = mutableListOf<DriverTarget>()
    @SerializedName("payment_meta") var paymentMeta = ""
    var cancellation = CancellationRules()
    var flag = FlagRules()

    /**
     * All times come from the one `now` passed in. For example, startsInMinutes = -30 puts a ride
     * half an hour before load, and 15 puts it a quarter hour after. Rides already completed or
     * cancelled get finishedAt equal to their start time, and only completed rides count as paid.
     * Payments and notifications are dated minutesAgo before now. A target that started 60 minutes
     * ago with a 1440-minute period ends 1380 minutes after load.
     */
    private fun resolveTimes(now: Long) {
        rides.forEach {
            it.time = now + it.startsInMinutes * MINUTE
            // Rides with any other status keep finishedAt at 0.
            if (it.status == "completed" || it.status == "cancelled") it.finishedAt = it.time
            it.paid = it.status == "completed"
        }
        payments.forEach { it.date = now - it.minutesAgo * MINUTE }
        notifications.forEach { it.createdOn = now - it.minutesAgo * MINUTE }
        targets.forEach {
            it.startTime = now - it.startedMinutesAgo * MINUTE
            it.endTime = it.startTime + it.periodInMinutes * MINUTE
        }
    }

    companion object {
        /**
         * Milliseconds in one minute. Multiplying an Int or Long count by this Long gives a Long,
         * so large minute counts do not overflow Int.
         */
        const val MINUTE = 60_000L

        /**
         * currentTimeMillis is read only once, so the gaps between loaded items match the file
         * exactly.
         */
        fun load(file: File): State =
            Gson().fromJson(file.readText(), State::class.java).apply { resolveTimes(System.currentTimeMillis()) }
    }
}

/**
 * A currency missing from the file falls back to id 1 with an empty name.
 */
class Currency(var id: Int = 1, var name: String = "")
class OAuthClient(var id: String = "", var secret: String = "")

/** Below minSupported the app must update (status 2); below latest it may skip (status 1). */
class VersionRules(var latest: Int = 1, @SerializedName("min_supported") var minSupported: Int = 1)
/**
 * min and max have no SerializedName, so the JSON keys are "min" and "max" as written.
 */
class TransferLimits(var min: Double = 0.0, var max: Double = 0.0)

class ProfileGroup(
    var id: Int = 0, var name: String = "", var commission: Double = 0.0,
    @SerializedName("is_commission_percentage") var isCommissionPercentage: Boolean = false
)

class CarType(
    var id: Int = 0, var nameEn: String = "", var nameAr: String = "",
    @SerializedName("base_fare") var baseFare: Double = 0.0, @SerializedName("per_km") var perKm: Double = 0.0
)

/**
 * Rides, payments and driver targets refer to a driver by phone string, not by id, so the phone
 * works as the driver's key across the state.
 */
class Driver(
    var id: Long = 0, var phone: String = "", var email: String = "", var password: String = "",
    @SerializedName("full_name") var fullName: String = "",
    @SerializedName("is_male") var isMale: Boolean = true,
    @SerializedName("is_economic") var isEconomic: Boolean? = null,
    @SerializedName("image_url") var imageUrl: String = "",
    var balance: Double = 0.0,
    @SerializedName("car_type_id") var carTypeId: Int = 0,
    @SerializedName("optional_car_type_id") var optionalCarTypeId: Int? = null,
    @SerializedName("profile_group_id") var profileGroupId: Int = 0,
    var vehicle: String = "", var model: String? = null,
    @SerializedName("plate_no") var plateNo: String = "",
    @SerializedName("license_number") var licenseNumber: String = "",
    @SerializedName("flag_enabled") var flagEnabled: Boolean = false,
    @SerializedName("seen_targets") var seenTargets: MutableSet<Long> = mutableSetOf()
) {
    // None of these values come from the constructor. activeCarTypeId starts at -1, and the flag
    // fields start cleared until requests set them.
    var active = false
    var activeCarTypeId = -1
    var activeSince = 0L
    var activeMillis = 0L
    var lat = 0.0
    var lng = 0.0
    var fcmToken: String? = null
    var flagActive = false
    var flagDest: Pair<Double, Double>? = null
    var flagDay = ""
    var flagUses = 0
    var device: JsonObject? = null
}

/**
 * status is a RideStatus name of the app (pending .. completed, cancelled); cancelledBy is
 * "driver", "passenger" or "admin". A ride that starts in 0 minutes is sent as time "now".
 */
class Ride(
    var id: Long = 0,
    @SerializedName("ride_type") var rideType: String = "twoPointRide",
    @SerializedName("car_type_id") var carTypeId: Int = 0,
    @SerializedName("pickup_lat") var pickupLat: Double = 0.0,
    @SerializedName("pickup_lng") var pickupLng: Double = 0.0,
    @SerializedName("pickup_address") var pickupAddress: String = "",
    @SerializedName("dest_lat") var destLat: Double? = null,
    @SerializedName("dest_lng") var destLng: Double? = null,
    @SerializedName("dest_address") var destAddress: String? = null,
    var price: Int? = null,
    var discount: Int = 0,
    var incentive: Double = 0.0,
    @SerializedName("starts_in_minutes") var startsInMinutes: Int = 0,
    @SerializedName("passenger_name") var passengerName: String = "",
    @SerializedName("passenger_phone") var passengerPhone: String = "",
    var notes: String = "",
    @SerializedName("booking_key") var bookingKey: String = "",
    @SerializedName("search_radius") var searchRadius: Double = 0.0,
    var status: String = "pending",
    @SerializedName("driver_phone") var driverPhone: String? = null,
    @SerializedName("cancelled_by") var cancelledBy: String? = null
) {
    /**
     * resolveTimes fills time at load, and it drives both finishedAt and the "now" sending rule
     * for rides starting in 0 minutes.
     */
    var time = 0L
    var offeredTo: String? = null
    var offeredAt = 0L
    /**
     * The set holds strings, which fits the phone strings used elsewhere as driver references.
     */
    var rejectedBy = mutableSetOf<String>()
    var arrivedAtPickupAt = 0L
    var finishedAt = 0L
    var paid = false
    var cancelledAfterOnTheWay = false
    var cancelReason: String? = null
}

class Payment(
    @SerializedName("driver_phone") var driverPhone: String = "",
    var amount: Double = 0.0,
    var operation: String? = null,
    @SerializedName("ride_id") var rideId: Long? = null,
    @SerializedName("balance_after") var balanceAfter: Double? = null,
    @SerializedName("minutes_ago") var minutesAgo: Long = 0
) {
    /**
     * Derived at load from minutesAgo; it is not read from JSON under this name.
     */
    var date = 0L
}

class Notification(
    var id: Long = 0, var title: String = "", var body: String = "",
    @SerializedName("minutes_ago") var minutesAgo: Long = 0
) {
    /**
     * Set at load to minutesAgo minutes before the load moment.
     */
    var createdOn = 0L
}

class Target(
    var id: Long = 0,
    @SerializedName("driver_profile_group_id") var driverProfileGroupId: Int = 0,
    @SerializedName("period_in_minutes") var periodInMinutes: Int = 0,
    var amount: Double? = null,
    var budget: Double? = null,
    @SerializedName("no_of_rides") var noOfRides: Int = 0,
    @SerializedName("started_minutes_ago") var startedMinutesAgo: Long = 0,
    @SerializedName("is_amount_hidden") var isAmountHidden: Boolean = false,
    @SerializedName("new_target_message") var newTargetMessage: String? = null,
    @SerializedName("prize_message") var prizeMessage: String? = null
) {
    /**
     * startTime and endTime are derived at load from startedMinutesAgo and periodInMinutes, so
     * endTime - startTime always equals the period in milliseconds.
     */
    var startTime = 0L
    var endTime = 0L
}

class DriverTarget(
    var id: Long = 0,
    @SerializedName("target_id") var targetId: Long = 0,
    @SerializedName("driver_phone") var driverPhone: String = "",
    @SerializedName("rides_count") var ridesCount: Int = 0,
    @SerializedName("prize_amount") var prizeAmount: Double? = null,
    @SerializedName("is_claimed") var isClaimed: Boolean = false
)

/** fees: the driver's fee per ride status; a status missing from it cannot be cancelled. */
class CancellationRules(
    var fees: MutableMap<String, Double> = mutableMapOf(),
    var terminate: TerminateRules = TerminateRules(),
    var reasons: MutableList<Map<String, String>> = mutableListOf()
)

/**
 * With no terminate section in the file, termination is disabled and only allowed after pickup,
 * with no wait.
 */
class TerminateRules(
    @SerializedName("can_terminate") var canTerminate: Boolean = false,
    @SerializedName("only_after_pickup") var onlyAfterPickup: Boolean = true,
    @SerializedName("wait_seconds") var waitSeconds: Long = 0
)

/**
 * These keys are camelCase in JSON ("maxPerDay", "noDestination"), unlike the snake_case keys
 * elsewhere. A missing key means zero uses per day and a percentage of 0.0.
 */
class FlagRules(var maxPerDay: Int = 0, var percentage: Double = 0.0, var noDestination: Boolean = false)
