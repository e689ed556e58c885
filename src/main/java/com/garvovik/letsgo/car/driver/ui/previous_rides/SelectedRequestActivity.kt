/*
 * Shows the details of one earlier ride and lets the driver resume it if it is still accepted. The
 * ride arrives in the launching intent as JSON under the "ride" extra. onCreate sets up the screen
 * and toolbar, decodes that JSON with Gson and fills the views. The Continue button checks the
 * driver's car type and any stored ongoing ride in the persistence manager. If both checks pass,
 * it stores this ride as the ongoing ride and restarts the app's task at MapsActivity.
 */
package com.garvovik.letsgo.car.driver.ui.previous_rides

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.anko.AnkoInternals
import com.garvovik.letsgo.car.driver.anko.textColor
import com.garvovik.letsgo.car.driver.commons.data.RideDs
import com.garvovik.letsgo.car.driver.commons.data.RideStatus
import com.garvovik.letsgo.car.driver.commons.dto.isInactive
import com.garvovik.letsgo.car.driver.ui.map.MapsActivity
import com.garvovik.letsgo.car.driver.ui.map.MapsIntent
import com.garvovik.letsgo.car.driver.ui.map.persistence.DriverPersistenceManager
import com.garvovik.letsgo.car.driver.ui.map.persistence.DriverPersistenceManagerImp
import com.garvovik.letsgo.car.driver.ui.previous_rides.RidesListResponse.RequestStatus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SelectedRequestActivity : AppCompatActivity() {

    /**
     * Built on first access, which in this class happens only inside the Continue button's click
     * handler.
     */
    val driverPersistence: DriverPersistenceManager by lazy { DriverPersistenceManagerImp(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_selected_request)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)

        // The extra holds the serialized RidesListDto, decoded here before any view is filled.
        val rideDetails = Gson().fromJson(intent.getStringExtra("ride"), RidesListResponse.RidesListDto::class.java)

        showRideDetails(rideDetails)
    }

    private fun setupToolbar(toolbar: Toolbar) {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        toolbar.title = getString(R.string.ride_details)

        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun showRideDetails(ride: RidesListResponse.RidesListDto) {
        findViewById<TextView>(R.id.pickupAddress).text = ride.pickupAddress
        findViewById<TextView>(R.id.destAddress).text = ride.destAddress
        findViewById<TextView>(R.id.passengerName).text = ride.passengerName
        findViewById<TextView>(R.id.bookingKey).text = ride.bookingKey
        findViewById<TextView>(R.id.rideStatus).text = ride.status.getUiName(this)
        // When a price is present both parts are joined with a space, e.g. price 12.5 and currency
        // "USD" give "12.5 USD". A null price makes takeIf discard the built string, so the
        // metered-ride label is shown instead.
        findViewById<TextView>(R.id.ridePrice).text = "${ride.price} ${ride.currencyName}".takeIf { ride.price != null }
                ?: getString(R.string.metered_ride)

        // ride.time is read as epoch milliseconds and formatted in the device's default time zone.
        // Locale.US keeps the digits and separators fixed whatever the device language is.
        findViewById<TextView>(R.id.rideTime).text = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(ride.time))

        // This when has no else branch, so it has to cover every RequestStatus value, and any new
        // status needs a colour here. Three cancel or reject statuses share red.
        findViewById<TextView>(R.id.rideStatus).textColor = ContextCompat.getColor(this,
                when (ride.status) {
                    RequestStatus.notAccepted -> R.color.orange_500
                    RequestStatus.accepted -> R.color.light_blue_500
                    RequestStatus.passengerCanceled -> R.color.blue_500
                    RequestStatus.driverRejected, RequestStatus.driverCanceled, RequestStatus.adminCanceled -> R.color.red_500
                    RequestStatus.completed -> R.color.green_500
                })
        findViewById<Button>(R.id.continueRide).apply {
            // Only accepted rides can be continued; for every other status the button is removed
            // from the layout.
            visibility = if (ride.status == RequestStatus.accepted) View.VISIBLE else View.GONE
            setOnClickListener {
                // An inactive car type stops the flow with a dialog before any stored state
                // changes.
                if (driverPersistence.currentCarType.isInactive()) {
                    showRoleIsInactive()
                    return@setOnClickListener
                }

                // Another stored ride blocks continuing unless its own status is accepted. When it
                // is accepted, it is replaced by this ride below. When nothing is stored, the flow
                // goes straight on.
                if (driverPersistence.ongoingRide != null) {
                    if (driverPersistence.ongoingRide?.status != RideStatus.accepted) {
                        showRideCannotBeContinuedUntilCurrentRideIsFinished()
                        return@setOnClickListener
                    }
                }

                // The stored copy always gets status accepted, through makeRideDs.
                driverPersistence.ongoingRide = ride.makeRideDs()
                // The stored route options are reset to a pair of nulls together with the new
                // ongoing ride.
                driverPersistence.ongoingRideRouteOptions = null to null

                // Tags the launch with fromNewRequest's name under the mapsIntentFrom key.
                val intent = AnkoInternals.createIntent(this@SelectedRequestActivity, MapsActivity::class.java,
                        arrayOf(MapsIntent.mapsIntentFrom to MapsIntent.fromNewRequest.name))
                // NEW_TASK together with CLEAR_TASK removes the current task's activities, so
                // MapsActivity becomes the root and Back cannot return to this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
                finish()
            }
        }


    }

    private fun showRideCannotBeContinuedUntilCurrentRideIsFinished() {
        val alert = AlertDialog.Builder(this)
        alert.setMessage(R.string.complete_current_ride_before_starting_this)
        // The button has no action of its own; tapping it just dismisses the dialog.
        alert.setPositiveButton(R.string.done) { _, _ ->
        }
        alert.show()
    }

    private fun showRoleIsInactive() {
        val alert = AlertDialog.Builder(this)
        alert.setMessage(getString(R.string.change_role_to_active))
        alert.setPositiveButton(R.string.done) { _, _ ->
        }
        alert.show()
    }

    /**
     * Maps the list DTO to the persisted ride form. The millisecond time becomes a Date and the
     * status is forced to accepted whatever the DTO holds. Price details are converted only when
     * they are present.
     */
    private fun RidesListResponse.RidesListDto.makeRideDs(): RideDs {
        return RideDs(pickupLat, pickupLng, pickupAddress, destLat, destLng, destAddress,
                carTypeDto, notes, price, Date(time),
                RideStatus.accepted, passengerName, passengerPhone,
                rideType, bookingKey, currencyName, currencyId,
                id, publicPriceDetails?.toDs())

    }

}
