/*
 * An OkHttp MockWebServer dispatcher locks on the server object and passes each request to handle.
 * handle records the request, turns a trailing numeric path segment into {id} and refuses a method
 * other than the one GET_PATHS implies. It answers the four public paths without a token, and
 * otherwise looks up the Bearer token's driver before routing; an exception thrown while handling
 * becomes a 400. Most answers are Gson JSON with a numeric status. Pushes go through push, which
 * writes to the driver's open websocket or queues the text for onOpen to send.
 */
package stubs.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Stands in for the ride service's backend that the driver app calls: every endpoint of
 * commons/ServerAPI.kt, the websocket at <base>/api/client/v1/websocket that carries pushes
 * ({"type":"Fcm","data":{...}}), and optionally the payment partner at
 * https://payments.partner.example/driverPay (HTTPS on port 443 with its own certificate).
 * State lives in memory (State, seeded from data.json); every answer is computed from it and the
 * request. The SMS code it would send is printed on System.out.
 */
class BackendServer(val state: State) {
    class Received(val method: String, val path: String, val body: String)

    private val gson = Gson()
    private val random = SecureRandom()
    private val http = MockWebServer()
    private var partner: MockWebServer? = null

    /** Every request received (path with query; "WS" for websocket messages), in order. */
    val received: MutableList<Received> = CopyOnWriteArrayList()
    /** Messages sent to api/driver/v1/log, and (rideId, status) pairs sent to request/log. */
    val logs: MutableList<String> = CopyOnWriteArrayList()
    val requestLogs: MutableList<Pair<Long, String>> = CopyOnWriteArrayList()
    /** The PKCS12 trust store (password [TRUST_PASSWORD]) that holds the partner's certificate. */
    val trustStore: File? get() = partner?.let { File(System.getProperty("javax.net.ssl.trustStore")) }

    private val codes = mutableMapOf<String, String>()
    private val accessTokens = mutableMapOf<String, String>()
    private val refreshTokens = mutableMapOf<String, String>()
    private val sockets = mutableMapOf<String, WebSocket>()
    private val queued = mutableMapOf<String, MutableList<String>>()
    private var nextId = 1000L

    val baseUrl: String get() = "http://127.0.0.1:${http.port}/"

    fun stop() {
        synchronized(this) { sockets.values.toList() }.forEach { it.close(1001, "server stopping") }
        http.shutdown()
        partner?.shutdown()
    }

    /** The last SMS code made for this phone, while it has not been used. */
    @Synchronized
    fun lastCode(phone: String): String? = codes[digits(phone)]

    /** Whether the driver has a websocket open. */
    @Synchronized
    fun socketOpen(driverPhone: String) = driverByPhone(driverPhone)?.phone in sockets

    /** Sends data to the driver's open websocket as an Fcm message, or keeps it until one opens. */
    @Synchronized
    fun push(driverPhone: String, data: Map<String, String>) {
        val phone = driverByPhone(driverPhone)?.phone ?: digits(driverPhone)
        val text = gson.toJson(mapOf("type" to "Fcm", "data" to data))
        if (sockets[phone]?.send(text) != true) queued.getOrPut(phone) { mutableListOf() } += text
    }

    /** The passenger cancels: the ride ends and its driver gets push "1". */
    @Synchronized
    fun passengerCancel(rideId: Long) {
        val ride = state.rides.first { it.id == rideId }
        val driver = ride.driverPhone ?: ride.offeredTo
        cancel(ride, "passenger", null)
        if (driver != null) push(driver, mapOf("status" to "1", "request_id" to "$rideId"))
    }

    private fun start(port: Int, withPartner: Boolean) {
        val certificate = partnerCertificate
        http.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = synchronized(this@BackendServer) {
                runCatching { handle(request) }.getOrElse { it.printStackTrace(); MockResponse().setResponseCode(400) }
            }
        }
        http.start(InetAddress.getByName("127.0.0.1"), port)
        if (withPartner) startPartner(certificate)
    }

    private fun handle(r: RecordedRequest): MockResponse {
        val url = r.requestUrl!!
        val body = r.body.readUtf8()
        received += Received(r.method!!, url.encodedPath + (url.encodedQuery?.let { "?$it" } ?: ""), body)
        val path = url.encodedPath.replace(Regex("/\\d+$"), "/{id}")
        val method = if (path in GET_PATHS) "GET" else "POST"
        if (r.method != method) return MockResponse().setResponseCode(405)
        val json by lazy { if (body.isBlank()) JsonObject() else JsonParser.parseString(body).asJsonObject }
        val formUrl by lazy { "http://form/?$body".toHttpUrl() }
        val form = { name: String -> formUrl.queryParameter(name) }
        val id by lazy { url.pathSegments.last().toLong() }
        when (path) {
            "/api/public/driver/v1/verification/request_code" -> return requestCode(json.str("phone"))
            "/api/public/driver/v1/verification/verify_code" -> return verifyCode(json.str("phone"), json.str("verificationCode"))
            "/api/public/driver/v1/version" ->
                return answer(versionStatus(url.queryParameter("version_code")?.toIntOrNull() ?: 0))
            "/oauth/token/driver" -> return token(r.getHeader("Authorization"), form)
        }
        val d = r.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
            ?.let { accessTokens[it] }?.let { driverByPhone(it) }
            ?: return MockResponse().setResponseCode(401)
        return when (path) {
            SOCKET_PATH -> openSocket(d)
            "/api/driver/v1/login" -> { d.fcmToken = form("fcm_token"); answer(0, "driver_dto" to driverDto(d)) }
            "/api/driver/v1/update_fcm_token" -> { d.fcmToken = form("fcm_token"); answer(0) }
            "/api/driver/v1/log" -> { logs += json.str("message"); answer(0) }
            "/api/driver/v1/request/log" -> { requestLogs += json.get("rideId").asLong to json.str("status"); answer(0) }
            "/api/driver/v1/car_types/get" -> answer(0, "mainCarType" to carTypeDto(d.carTypeId),
                "optionalCarType" to d.optionalCarTypeId?.let { carTypeDto(it) })
            "/api/driver/v1/active" -> active(d, form)
            "/api/driver/v1/accept" -> accept(d, form("ride_id")!!.toLong(), form("accepted") == "true")
            "/api/driver/v1/ride_status" -> rideStatus(d, json.get("ride_id").asLong, json.str("status"))
            "/api/driver/v1/ride_complete" -> completeRide(d, json.get("ride_id").asLong, json.get("payment").asDouble)
            "/api/driver/v1/cancellation/configs/{id}" -> ownRide(d, id)?.let { ride ->
                answer(0, "cancellationFees" to (state.cancellation.fees[ride.status] ?: 0.0),
                    "terminatedByDriverConfig" to terminateConfig(ride))
            } ?: answer(11)
            "/api/driver/v1/cancel/{id}" -> cancelByDriver(d, id, form("reason"))
            "/api/driver/v1/cancellation/terminate/{id}" -> terminate(d, id, form("reason"))
            "/api/driver/v1/rides_list" -> ridesList(d, form("get_previous") == "true")
            "/api/driver/v1/balance" -> answer(0, "balance_data" to mapOf("balance" to d.balance,
                "currency" to state.currency.name, "minimum_balance" to state.minimumBalance))
            "/api/driver/v1/payment_meta/get" -> answer(0, "text" to state.paymentMeta)
            "/api/driver/v1/payments_log" -> answer(0, "payments" to state.payments.filter { it.driverPhone == d.phone }
                .sortedByDescending { it.date }.map { paymentDto(it) })
            "/api/driver/v1/recipient_info/phone" -> driverByPhone(url.queryParameter("full_phone") ?: "")
                ?.takeIf { it !== d }
                ?.let { answer(0, "full_name" to it.fullName, "image_url" to it.imageUrl, "id" to it.id) }
                ?: answer(2)
            "/api/driver/v1/transfer_balance" -> transfer(d, json.get("balance_amount").asDouble, json.get("recipient_id")?.asLong)
            "/api/driver/v1/dashboard_info" -> answer(0, "data_dto" to dashboard(d))
            "/api/driver/v1/notifications/all" -> notifications(json)
            "/api/driver/v1/device/get_latest" -> answer(0, "device" to d.device)
            "/api/driver/v1/device/upsert" -> {
                d.device = json.getAsJsonObject("device").deepCopy().apply {
                    addProperty("id", d.device?.get("id")?.asLong ?: nextId++)
                    addProperty("driverId", d.id)
                }
                answer(0)
            }
            "/api/driver/v1/flag/get" -> answer(0, "data" to flagDto(d))
            "/api/driver/v1/flag/set" -> setFlag(d, json)
            "/api/driver/v1/driver_targets/ongoing_list" -> ongoingTargets(d, json.get("limit")?.asInt ?: Int.MAX_VALUE)
            "/api/driver/v1/driver_targets/get_unclaimed" -> unclaimedTarget(d)
            "/api/driver/v1/driver_targets/claim_prize" -> claimPrize(d, json.get("driverTargetId").asLong)
            "/api/driver/v1/driver_targets/set_target_seen" -> { d.seenTargets += json.get("targetId").asLong; answer(0) }
            else -> MockResponse().setResponseCode(404)
        }
    }

    // ---- sign-in

    /** Status 0: code sent to a driver; 1: code sent to a number with no account yet; 2: no number. */
    private fun requestCode(phone: String): MockResponse {
        val driver = driverByPhone(phone)
        val number = driver?.phone ?: digits(phone).ifEmpty { return answer(2) }
        val code = (1..4).joinToString("") { random.nextInt(10).toString() }
        codes[number] = code
        println("SMS to +$number: your verification code is $code")
        return answer(if (driver == null) 1 else 0)
    }

    /** A new number's code is verified without a token: it has no account to sign in to yet. */
    private fun verifyCode(phone: String, code: String): MockResponse {
        val driver = driverByPhone(phone)
        val number = driver?.phone ?: digits(phone)
        val expected = codes[number] ?: return answer(2)
        if (code.trim() != expected) return answer(3)
        codes.remove(number)
        return if (driver == null) answer(0) else answer(0, "token" to newTokens(driver).first)
    }

    private fun versionStatus(versionCode: Int) = when {
        versionCode < state.version.minSupported -> 2
        versionCode < state.version.latest -> 1
        else -> 0
    }

    /** Basic email:password gives a token pair; the refresh grant needs the client's Basic auth. */
    private fun token(authorization: String?, form: (String) -> String?): MockResponse {
        val (user, password) = authorization?.removePrefix("Basic ")
            ?.let { runCatching { String(Base64.getDecoder().decode(it.trim())) }.getOrNull() }
            ?.split(":", limit = 2)?.takeIf { it.size == 2 }
            ?: return MockResponse().setResponseCode(401)
        val driver = if (form("grant_type") == "refresh_token") {
            if (user != state.oauthClient.id || password != state.oauthClient.secret) null
            else form("refresh_token")?.let { refreshTokens.remove(it) }?.let { driverByPhone(it) }
        } else {
            state.drivers.find { it.email.equals(user, ignoreCase = true) && it.password == password }
                ?.also { if (versionStatus(form("version_code")?.toIntOrNull() ?: 0) == 2) return answer(1) }
        } ?: return MockResponse().setResponseCode(401)
        val (access, refresh) = newTokens(driver)
        return answer(0, "access_token" to access, "refresh_token" to refresh)
    }

    private fun newTokens(driver: Driver): Pair<String, String> {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = driver.phone
        refreshTokens[refresh] = driver.phone
        return access to refresh
    }

    // ---- going online and ride offers

    private fun active(d: Driver, form: (String) -> String?): MockResponse {
        val now = System.currentTimeMillis()
        form("fcm_token")?.let { d.fcmToken = it }
        if (form("is_active") != "true") {
            if (d.active) d.activeMillis += now - d.activeSince
            d.active = false
            state.rides.filter { it.offeredTo == d.phone }.forEach { it.offeredTo = null }
            return answer(0)
        }
        val carType = form("car_type_id")?.toIntOrNull()
        if (carType == null || (carType != d.carTypeId && carType != d.optionalCarTypeId)) return answer(11)
        if (!d.active) d.activeSince = now
        d.active = true
        d.activeCarTypeId = carType
        d.lat = form("lat")?.toDoubleOrNull() ?: d.lat
        d.lng = form("lng")?.toDoubleOrNull() ?: d.lng
        if ((form("request_id")?.toLongOrNull() ?: -1) <= 0) offerRide(d, now)
        return answer(0)
    }

    /** Offers the first free pending ride of the driver's car type, one offer at a time. */
    private fun offerRide(d: Driver, now: Long) {
        state.rides.find { it.offeredTo == d.phone }?.let { offered ->
            if (now - offered.offeredAt < OFFER_MILLIS) return
            offered.offeredTo = null
            offered.rejectedBy += d.phone
        }
        val ride = state.rides.find {
            it.status == "pending" && it.offeredTo == null && it.carTypeId == d.activeCarTypeId && d.phone !in it.rejectedBy
        } ?: return
        ride.offeredTo = d.phone
        ride.offeredAt = now
        push(d.phone, offerData(ride))
    }

    /** The keys that PushMessagesHandler reads for status "0". */
    private fun offerData(r: Ride): Map<String, String> = buildMap {
        val carType = state.carTypes.first { it.id == r.carTypeId }
        put("status", "0")
        put("request_id", "${r.id}")
        put("ride_type", r.rideType)
        put("car_type_id", "${carType.id}")
        put("car_type_name_en", carType.nameEn)
        put("car_type_name_ar", carType.nameAr)
        put("currency_id", "${state.currency.id}")
        put("currency_name", state.currency.name)
        put("pickup_lat", "${r.pickupLat}")
        put("pickup_lng", "${r.pickupLng}")
        put("pickup_address", r.pickupAddress)
        r.destLat?.let { put("dest_lat", "$it") }
        r.destLng?.let { put("dest_lng", "$it") }
        r.destAddress?.let { put("dest_address", it) }
        r.price?.let { put("price", "$it") }
        put("time", if (r.startsInMinutes == 0) "now" else "${r.time}")
        put("passenger_name", r.passengerName)
        put("passenger_phone", r.passengerPhone)
        put("notes", r.notes)
        put("booking_key", r.bookingKey)
        put("incentive", "${r.incentive}")
        put("discount", "${r.discount}")
        put("search_radius", "${r.searchRadius}")
    }

    private fun openSocket(d: Driver) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@BackendServer) {
                sockets[d.phone] = webSocket
                queued.remove(d.phone)?.forEach { webSocket.send(it) }
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            received += Received("WS", SOCKET_PATH, text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            drop(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)

        private fun drop(webSocket: WebSocket) = synchronized(this@BackendServer) {
            if (sockets[d.phone] === webSocket) sockets.remove(d.phone)
        }
    })

    // ---- a ride's course

    private fun accept(d: Driver, rideId: Long, accepted: Boolean): MockResponse {
        val ride = state.rides.find { it.id == rideId } ?: return answer(11)
        if (!accepted) {
            ride.rejectedBy += d.phone
            if (ride.offeredTo == d.phone) ride.offeredTo = null
            return answer(0)
        }
        if (ride.status != "pending" || (ride.offeredTo ?: d.phone) != d.phone) return answer(1)
        ride.status = "accepted"
        ride.driverPhone = d.phone
        ride.offeredTo = null
        return answer(0)
    }

    /** Only the next status (or the same again) is taken; otherwise status 1 tells the current one. */
    private fun rideStatus(d: Driver, rideId: Long, wanted: String): MockResponse {
        val ride = ownRide(d, rideId) ?: return answer(11)
        val at = FLOW.indexOf(ride.status)
        val ok = at >= 0 && (wanted == ride.status || FLOW.indexOf(wanted) == at + 1)
        if (ok && wanted != ride.status) {
            ride.status = wanted
            if (wanted == "arrivedAtPickup") ride.arrivedAtPickupAt = System.currentTimeMillis()
            if (wanted == "completed" && ride.price == null) ride.price = meterPrice(ride, d)
        }
        return answer(if (ok) 0 else 1, "price" to (ride.price ?: 0), "ride_status" to ride.status,
            "passenger_phone" to ride.passengerPhone)
    }

    /** An open ride's price: the car type's base fare plus its rate over the straight distance. */
    private fun meterPrice(ride: Ride, d: Driver): Int {
        val carType = state.carTypes.first { it.id == ride.carTypeId }
        val dLat = (d.lat - ride.pickupLat) * 111.2
        val dLng = (d.lng - ride.pickupLng) * 111.2 * cos(Math.toRadians(ride.pickupLat))
        return (carType.baseFare + carType.perKm * sqrt(dLat * dLat + dLng * dLng)).roundToInt()
    }

    /**
     * The cash taken must be between the price and the price plus 50. The driver's balance pays
     * the commission and the change kept above the price, and gets the passenger's discount.
     */
    private fun completeRide(d: Driver, rideId: Long, payment: Double): MockResponse {
        val ride = ownRide(d, rideId) ?: return answer(11)
        val price = ride.price ?: 0
        val reply = arrayOf("price" to price, "ride_status" to ride.status, "passenger_phone" to ride.passengerPhone)
        if (ride.paid) return answer(0, *reply)
        if (ride.status != "completed") return answer(1, *reply)
        if (payment < price || payment > price + 50) return answer(11)
        val group = state.profileGroups.first { it.id == d.profileGroupId }
        charge(d, -(if (group.isCommissionPercentage) price * group.commission / 100 else group.commission), "DriverCommission", ride)
        if (ride.discount > 0) charge(d, ride.discount.toDouble(), "RideDiscount", ride)
        if (payment > price) charge(d, -(payment - price), "RideChange", ride)
        ride.paid = true
        ride.finishedAt = System.currentTimeMillis()
        ongoingTargets(d).forEach { t ->
            val dt = driverTarget(d, t)
            dt.ridesCount++
            if (dt.ridesCount >= t.noOfRides && dt.prizeAmount == null) dt.prizeAmount = t.amount
        }
        return answer(0, *reply)
    }

    private fun cancelByDriver(d: Driver, rideId: Long, reason: String?): MockResponse {
        val ride = ownRide(d, rideId) ?: return answer(11)
        val fee = state.cancellation.fees[ride.status] ?: return answer(11)
        if (fee > 0) charge(d, -fee, "CancellationFees", ride)
        cancel(ride, "driver", reason)
        return answer(0)
    }

    /** Seconds the driver must still wait at the pickup before terminating (all, before arriving). */
    private fun remainingWait(ride: Ride): Long {
        val wait = state.cancellation.terminate.waitSeconds
        if (ride.status != "arrivedAtPickup") return wait
        return max(0L, wait - (System.currentTimeMillis() - ride.arrivedAtPickupAt) / 1000)
    }

    private fun canTerminate(ride: Ride) = state.cancellation.terminate.let {
        it.canTerminate && ride.status in FLOW.subList(1, 4) && (!it.onlyAfterPickup || ride.status == "arrivedAtPickup")
    }

    private fun terminateConfig(ride: Ride) = mapOf(
        "canTerminate" to canTerminate(ride),
        "onlyAfterPickup" to state.cancellation.terminate.onlyAfterPickup,
        "remainingTimeInSeconds" to remainingWait(ride),
        "reasons" to state.cancellation.reasons
    )

    private fun terminate(d: Driver, rideId: Long, reason: String?): MockResponse {
        val ride = ownRide(d, rideId) ?: return answer(11)
        if (!canTerminate(ride) || remainingWait(ride) > 0) return answer(1)
        cancel(ride, "driver", reason)
        return answer(0)
    }

    private fun cancel(ride: Ride, by: String, reason: String?) {
        ride.cancelledAfterOnTheWay = ride.status in FLOW.subList(2, 6)
        ride.status = "cancelled"
        ride.cancelledBy = by
        ride.cancelReason = reason
        ride.offeredTo = null
        ride.finishedAt = System.currentTimeMillis()
    }

    private fun ownRide(d: Driver, rideId: Long) = state.rides.find { it.id == rideId && it.driverPhone == d.phone }

    /** Ongoing: the driver's rides under way; previous: finished ones and the ones they turned down. */
    private fun ridesList(d: Driver, previous: Boolean): MockResponse {
        val rides = if (previous) state.rides.filter {
            (it.driverPhone == d.phone && it.status in listOf("completed", "cancelled")) ||
                (it.driverPhone != d.phone && d.phone in it.rejectedBy)
        } else state.rides.filter { it.driverPhone == d.phone && it.status in FLOW.subList(1, 6) }
        return answer(0, "rides" to rides.sortedByDescending { it.time }.map { rideDto(it, d) })
    }

    private fun rideDto(r: Ride, d: Driver) = mapOf(
        "id" to r.id, "pickup_lat" to r.pickupLat, "pickup_lnt" to r.pickupLng, "pickup_address" to r.pickupAddress,
        "dest_lat" to r.destLat, "dest_lng" to r.destLng, "dest_address" to r.destAddress,
        "car_type_dto" to carTypeDto(r.carTypeId), "notes" to r.notes, "price" to r.price, "time" to r.time,
        "status" to when {
            r.driverPhone != d.phone -> "driverRejected"
            r.status == "completed" -> "completed"
            r.status == "cancelled" -> "${r.cancelledBy ?: "admin"}Canceled"
            else -> "accepted"
        },
        "passenger_name" to r.passengerName, "passenger_phone" to r.passengerPhone, "ride_type" to r.rideType,
        "booking_key" to r.bookingKey, "currency_id" to state.currency.id, "currency_name" to state.currency.name,
        "public_price_details" to mapOf("incentive" to r.incentive)
    )

    // ---- money

    private fun charge(d: Driver, amount: Double, operation: String, ride: Ride? = null) {
        d.balance += amount
        state.payments += Payment(d.phone, amount, operation, ride?.id, d.balance).apply { date = System.currentTimeMillis() }
    }

    private fun paymentDto(p: Payment): Map<String, Any?> {
        val ride = state.rides.find { it.id == p.rideId }
        return mapOf("amount" to p.amount, "date" to p.date, "operation" to p.operation, "balance_after" to p.balanceAfter,
            "pickup" to (ride?.pickupAddress ?: ""), "destination" to (ride?.destAddress ?: ""), "booking" to (ride?.bookingKey ?: ""))
    }

    private fun transfer(d: Driver, amount: Double, recipientId: Long?): MockResponse {
        val limits = "data" to mapOf("minAmount" to state.transfer.min, "maxAmount" to state.transfer.max)
        val recipient = state.drivers.find { it.id == recipientId && it !== d }
        val status = when {
            recipient == null -> 2
            amount < state.transfer.min -> 6
            amount > state.transfer.max -> 7
            amount > d.balance -> 5
            else -> 0
        }
        if (status == 0) {
            charge(d, -amount, "BalanceTransfer")
            charge(recipient!!, amount, "BalanceTransfer")
        }
        return answer(status, limits)
    }

    private fun dashboard(d: Driver): Map<String, Any?> {
        val rides = state.rides.filter { it.driverPhone == d.phone }
        val month = YearMonth.now()
        val thisMonth = rides.filter { YearMonth.from(Instant.ofEpochMilli(it.finishedAt).atZone(ZoneId.systemDefault())) == month }
        val byDriver = { r: Ride -> r.status == "cancelled" && r.cancelledBy == "driver" }
        val group = state.profileGroups.first { it.id == d.profileGroupId }
        val activeMillis = d.activeMillis + if (d.active) System.currentTimeMillis() - d.activeSince else 0
        return mapOf(
            "vehicle" to d.vehicle, "model" to d.model, "plate_no" to d.plateNo, "license_number" to d.licenseNumber,
            "balance" to d.balance, "currency" to state.currency.name, "minimum_balance" to state.minimumBalance,
            "total_rides_num" to rides.size, "completed_rides_num" to rides.count { it.status == "completed" },
            "profile_group" to mapOf("name" to group.name, "commission" to group.commission,
                "is_commission_percentage" to group.isCommissionPercentage),
            "completed_rides_current_month_num" to thisMonth.count { it.status == "completed" },
            "cancelled_rides_current_month_num" to thisMonth.count(byDriver),
            "cancelled_after_on_the_way_num" to rides.count { byDriver(it) && it.cancelledAfterOnTheWay },
            "cancelled_after_on_the_way_current_month_num" to thisMonth.count { byDriver(it) && it.cancelledAfterOnTheWay },
            "driver_id" to d.id, "active_time_in_minutes" to activeMillis / State.MINUTE
        )
    }

    // ---- the rest of the driver's screens

    private fun notifications(json: JsonObject): MockResponse {
        val page = json.get("pageNo")?.asInt ?: 0
        val size = json.get("pageSize")?.asInt ?: state.notifications.size
        val list = state.notifications.sortedByDescending { it.createdOn }.drop(page * size).take(size)
        return answer(0, "notifications" to list.map {
            mapOf("id" to it.id, "title" to it.title, "body" to it.body, "createdOn" to it.createdOn)
        })
    }

    private fun flagDto(d: Driver) = if (!d.flagEnabled) null else mapOf(
        "maxPerDay" to state.flag.maxPerDay, "percentage" to state.flag.percentage,
        "noDestination" to state.flag.noDestination, "isActive" to d.flagActive,
        "dest" to d.flagDest?.let { mapOf("lat" to it.first, "lng" to it.second) }
    )

    /** Setting the flag counts one of the day's uses; status 1 when they are used up. */
    private fun setFlag(d: Driver, json: JsonObject): MockResponse {
        if (!d.flagEnabled) return answer(11)
        val active = json.get("isActive").asBoolean
        if (active) {
            val today = LocalDate.now().toString()
            if (d.flagDay != today) { d.flagDay = today; d.flagUses = 0 }
            if (d.flagUses >= state.flag.maxPerDay) return answer(1)
            d.flagUses++
        }
        d.flagActive = active
        d.flagDest = json.getAsJsonObject("dest")?.takeIf { active }?.let { it.get("lat").asDouble to it.get("lng").asDouble }
        return answer(0)
    }

    private fun ongoingTargets(d: Driver): List<Target> {
        val now = System.currentTimeMillis()
        return state.targets.filter { it.driverProfileGroupId == d.profileGroupId && now >= it.startTime && now < it.endTime }
    }

    private fun driverTarget(d: Driver, t: Target) =
        state.driverTargets.find { it.targetId == t.id && it.driverPhone == d.phone }
            ?: DriverTarget(nextId++, t.id, d.phone).also { state.driverTargets += it }

    private fun targetDto(t: Target) = mapOf(
        "id" to t.id, "driverProfileGroupId" to t.driverProfileGroupId, "periodInMinutes" to t.periodInMinutes,
        "amount" to t.amount, "budget" to t.budget, "noOfRides" to t.noOfRides,
        "starTime" to mapOf("milliSeconds" to t.startTime), "endTime" to mapOf("milliSeconds" to t.endTime),
        "isAmountHidden" to t.isAmountHidden,
        "messages" to mapOf("newTargetMessage" to t.newTargetMessage, "prizeMessage" to t.prizeMessage)
    )

    private fun extendedDto(d: Driver, t: Target, dt: DriverTarget) = mapOf(
        "target" to targetDto(t),
        "driverTarget" to mapOf("id" to dt.id, "targetId" to dt.targetId, "driverId" to d.id,
            "ridesCount" to dt.ridesCount, "prizeAmount" to dt.prizeAmount, "isClaimed" to dt.isClaimed),
        "driverTargetsCount" to state.driverTargets.count { it.targetId == t.id }
    )

    private fun ongoingTargets(d: Driver, limit: Int): MockResponse {
        val targets = ongoingTargets(d)
        val fresh = targets.filter { it.id !in d.seenTargets }
        return answer(0, "ongoingDriverTargets" to targets.take(limit).map { extendedDto(d, it, driverTarget(d, it)) },
            "newTargets" to fresh.map { targetDto(it) }, "newTargetMessage" to fresh.firstOrNull()?.newTargetMessage)
    }

    private fun unclaimed(d: Driver, driverTargetId: Long? = null) = state.driverTargets.find {
        it.driverPhone == d.phone && !it.isClaimed && it.prizeAmount != null && (driverTargetId ?: it.id) == it.id
    }

    private fun unclaimedTarget(d: Driver): MockResponse {
        val dt = unclaimed(d) ?: return answer(0)
        val t = state.targets.first { it.id == dt.targetId }
        return answer(0, "extendedDriverTarget" to extendedDto(d, t, dt), "defaultPrizeMessage" to t.prizeMessage)
    }

    private fun claimPrize(d: Driver, driverTargetId: Long): MockResponse {
        val dt = unclaimed(d, driverTargetId) ?: return answer(1)
        val t = state.targets.first { it.id == dt.targetId }
        dt.isClaimed = true
        t.budget = t.budget?.minus(dt.prizeAmount!!)
        charge(d, dt.prizeAmount!!, "AdminChangedBalance")
        return answer(0)
    }

    // ---- payment partner

    private fun startPartner(certificate: HeldCertificate) {
        partner = MockWebServer().apply {
            useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = synchronized(this@BackendServer) { handlePartner(request) }
            }
            start(InetAddress.getByName("127.0.0.1"), 443)
        }
    }

    /** driverPay answers with a payment page address made from the request. */
    private fun handlePartner(r: RecordedRequest): MockResponse {
        val url = r.requestUrl!!
        val body = r.body.readUtf8()
        received += Received(r.method!!, "https://$PARTNER_HOST${url.encodedPath}", body)
        if (r.method != "POST" || url.encodedPath != "/driverPay") return MockResponse().setResponseCode(404)
        val info = JsonParser.parseString(body).asJsonObject
        val uuid = UUID.randomUUID().toString()
        val page = HttpUrl.Builder().scheme("https").host(PARTNER_HOST).addPathSegments("pay/$uuid")
            .addQueryParameter("driver", info.str("driverName"))
            .addQueryParameter("license", info.get("license")?.asString ?: info.str("licenseNumber"))
            .addQueryParameter("balance", info.str("balance"))
            .build()
        return json(mapOf("uuid" to uuid, "url" to page.toString()))
    }

    // ---- helpers

    private fun answer(status: Int, vararg fields: Pair<String, Any?>) = json(mapOf("status" to status, *fields))

    private fun json(value: Any) =
        MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(value))

    private fun driverByPhone(phone: String) = digits(phone).let { p -> state.drivers.find { digits(it.phone) == p } }

    private fun carTypeDto(id: Int) =
        state.carTypes.first { it.id == id }.let { mapOf("id" to it.id, "nameEn" to it.nameEn, "nameAr" to it.nameAr) }

    private fun driverDto(d: Driver) = mapOf(
        "full_name" to d.fullName, "email" to d.email, "phone" to d.phone, "is_male" to d.isMale,
        "is_economic" to d.isEconomic, "image_url" to d.imageUrl
    )

    private fun JsonObject.str(name: String): String = get(name)?.takeIf { !it.isJsonNull }?.asString ?: ""

    companion object {
        const val PARTNER_HOST = "payments.partner.example"
        const val TRUST_PASSWORD = "partner"
        private const val CERTIFICATE_PROPERTY = "stubs.server.partnerCertificate"
        const val SOCKET_PATH = "/api/client/v1/websocket"
        private const val OFFER_MILLIS = 30_000L
        private val FLOW = listOf(
            "pending", "accepted", "onTheWay", "arrivedAtPickup", "passengerOnBoard", "arrivedAtDestination", "completed"
        )
        private val GET_PATHS = setOf(
            "/api/public/driver/v1/version", "/api/driver/v1/balance", "/api/driver/v1/payment_meta/get",
            "/api/driver/v1/payments_log", "/api/driver/v1/recipient_info/phone", SOCKET_PATH
        )

        private fun digits(phone: String) = phone.filter { it.isDigit() }

        /**
         * The partner's certificate, one for the whole JVM run (a system property hands it to every
         * class loader of the run), made trusted on the first start of any server, partner or not.
         * The app's one OkHttp client, built after a test has started its server, then trusts
         * every later partner start, whatever the order of the tests.
         */
        private val partnerCertificate: HeldCertificate by lazy {
            System.getProperty(CERTIFICATE_PROPERTY)?.let { HeldCertificate.decode(it) }
                ?: HeldCertificate.Builder().addSubjectAlternativeName(PARTNER_HOST).build().also {
                    writeTrustStore(it)
                    System.setProperty(CERTIFICATE_PROPERTY, it.certificatePem() + it.privateKeyPkcs8Pem())
                }
        }

        /**
         * The platform's trusted certificates plus the partner's, in a PKCS12 file that becomes the
         * JVM's default trust store. TLS clients made after this (OkHttp reads the default trust
         * store when a client is built) trust the partner.
         */
        private fun writeTrustStore(certificate: HeldCertificate) {
            val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(null as KeyStore?) }
                .trustManagers.filterIsInstance<X509TrustManager>().first()
                .acceptedIssuers.forEachIndexed { i, it -> store.setCertificateEntry("platform-$i", it) }
            store.setCertificateEntry(PARTNER_HOST, certificate.certificate)
            val file = File.createTempFile("partner-trust", ".p12").apply { deleteOnExit() }
            file.outputStream().use { store.store(it, TRUST_PASSWORD.toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStorePassword", TRUST_PASSWORD)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        }

        /** Starts on a free port (or the given one); the partner, on port 443, only when asked. */
        fun start(dataFile: File = File("stubs/server/data.json"), port: Int = 0, withPartner: Boolean = false) =
            BackendServer(State.load(dataFile)).apply { start(port, withPartner) }
    }
}

/** Runs the stand-in alone: [port [data file [--partner]]]. */
fun main(args: Array<String>) {
    val server = BackendServer.start(
        File(args.getOrNull(1) ?: "stubs/server/data.json"),
        args.getOrNull(0)?.toInt() ?: 8080,
        withPartner = "--partner" in args
    )
    println("Backend stand-in at ${server.baseUrl}" + (server.trustStore?.let { ", partner trust store $it" } ?: ""))
    Thread.sleep(Long.MAX_VALUE)
}
