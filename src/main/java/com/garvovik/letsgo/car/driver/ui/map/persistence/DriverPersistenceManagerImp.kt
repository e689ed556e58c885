/*
 * Stores the driver interface's state in a private SharedPreferences file, writing each value as
 * JSON text, a name or an int under its own key and reading it back on every get. Nothing is
 * cached in memory, since each access reparses with a new Gson instance, while identity is passed
 * through to the shared Global persistence. Setting the ride to null also resets the stored route
 * lines. Reads fall back to defaults when a key is absent: zero discount, noRide, an inactive car
 * type, two null lines or a null ride and request.
 */
package com.garvovik.letsgo.car.driver.ui.map.persistence

import android.content.Context
import com.google.android.gms.maps.model.PolylineOptions
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvovik.letsgo.car.driver.commons.Global
import com.garvovik.letsgo.car.driver.commons.PersistenceManagerImplementation
import com.garvovik.letsgo.car.driver.commons.data.IncomingRequestDs
import com.garvovik.letsgo.car.driver.commons.data.RideDs
import com.garvovik.letsgo.car.driver.commons.driver.DriverDto
import com.garvovik.letsgo.car.driver.commons.dto.CarTypeDto

class DriverPersistenceManagerImp(context: Context) : DriverPersistenceManager {

    /**
     * Opens the same preference file as PersistenceManagerImplementation.PREFS_NAME, so the keys
     * in the companion share that file.
     */
    private val sharedPreferences = context.getSharedPreferences(PersistenceManagerImplementation.PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * One editor is reused for every write; each setter calls apply(), which saves in the
     * background.
     */
    private val editor = sharedPreferences.edit()

    /**
     * Not kept under a key here; reads and writes go straight to Global.persistence.
     */
    override var identity: DriverDto?
        get() = Global.persistence.identity
        set(value) {
            Global.persistence.identity = value
        }

    /**
     * An absent key gives a null string, which Gson parses to a null ride.
     */
    override var ongoingRide: RideDs?
        get() = Gson().fromJson(
            sharedPreferences.getString(ONGOING_RIDE, null),
            RideDs::class.java
        )
        set(value) {
            // Gson writes null as the text "null", which the getter parses back to null.
            editor.putString(ONGOING_RIDE, Gson().toJson(value)).apply()
            if (value == null)
                // Clearing the ride also clears both route lines through their setter, so an old
                // route is not shown with no ride.
                ongoingRideRouteOptions = Pair(null, null)
        }

    /**
     * Defaults to 0 until a discount is first stored.
     */
    override var discount: Int
        get() = sharedPreferences.getInt(DISCOUNT, 0)
        set(value) {
            editor.putInt(DISCOUNT, value).apply()
        }

    override var ongoingRideRouteOptions: Pair<PolylineOptions?, PolylineOptions?>
        get() {
            // The TypeToken keeps the Pair's generic argument types, so Gson can rebuild
            // PolylineOptions rather than plain maps.
            val type = object : TypeToken<Pair<PolylineOptions?, PolylineOptions?>>() {}.type
            // The default is the JSON of a pair of nulls, so a missing key reads back as
            // Pair(null, null).
            return Gson().fromJson(
                sharedPreferences.getString(ONGOING_RIDE_ROUTE_OPTIONS, Gson().toJson(Pair(null, null))),
                type
            )

        }
        set(value) {
            editor.putString(ONGOING_RIDE_ROUTE_OPTIONS, Gson().toJson(value)).apply()
        }

    override var incomingRequest: IncomingRequestDs?
        get() {
            // A missing key returns null at once; a stored "null" also parses to null.
            sharedPreferences.getString(INCOMING_REQUEST, null)?.let {
                return Gson().fromJson(
                    it,
                    IncomingRequestDs::class.java
                )
            }
            return null
        }
        set(value) {
            editor.putString(INCOMING_REQUEST, Gson().toJson(value)).apply()
        }

    /**
     * A missing key, or a null string from the store, falls back to noRide; any other value must
     * match an enum name exactly or valueOf throws.
     */
    override var ongoingRideStatus: OngoingRideStatus
        get() = OngoingRideStatus.valueOf(sharedPreferences.getString(UI_STATUS, OngoingRideStatus.noRide.name) ?: OngoingRideStatus.noRide.name)
        set(value) {
            editor.putString(UI_STATUS, value.name).apply()
        }

    override var currentCarType: CarTypeDto
        get() {
            // A missing key yields an empty string, which Gson parses to null, so it ends in the
            // catch branch below and gives inactive.
            val rawToken = sharedPreferences.getString(CURRENT_ROLE, "") ?: return CarTypeDto.inactive
            // Plain lower-case names stored as bare text map to inactive; the check ignores case,
            // so "VIP" also returns inactive.
            val legacyTokens = listOf("economic", "vip", "female", "interstate", "large", "inactive")
            if (rawToken.toLowerCase() in legacyTokens) return CarTypeDto.inactive
            // Any parse failure, or the null check in the also block, gives inactive.
            return try {
                Gson().fromJson(rawToken, CarTypeDto::class.java).also {
                    // Reading the fields makes a payload that parsed to null fall back to inactive
                    it.id
                    it.nameAr
                    it.nameEn
                }
            } catch (e: Exception) {
                CarTypeDto.inactive
            }
        }
        set(value) {
            // Stored as JSON, which is what the getter parses on the way back.
            editor.putString(CURRENT_ROLE, Gson().toJson(value)).apply()
        }

    /**
     * Preference keys; changing one makes earlier stored values unreadable under the new name.
     */
    companion object {
        private const val CURRENT_ROLE = "CURRENT_ROLE"
        private const val UI_STATUS = "UI_STATUS"
        private const val ONGOING_RIDE = "ONGOING_RIDE"
        private const val ONGOING_RIDE_ROUTE_OPTIONS = "ONGOING_RIDE_ROUTE_OPTIONS"
        private const val INCOMING_REQUEST = "INCOMING_REQUEST"
        private const val DISCOUNT = "DISCOUNT"
    }

}
