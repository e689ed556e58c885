/*
 * Shows one incoming ride with a map, a countdown and accept and reject buttons, and acts as the
 * view for NewRequestPresenter and NewRequestInteractor. Button taps, timer events and lifecycle
 * calls go to the presenter, which is built with this activity; this class never calls its own
 * public load, set, show and confirm methods. The lazy members form one graph that is built on
 * first use in onCreate: the parsed ride feeds the map manager, and one location manager is shared
 * by the map, the presenter and the interactor. Location runs between onStart and onStop, and the
 * countdown is cancelled on accept, reject and destroy.
 */
package com.garvovik.letsgo.car.driver.ui.request

import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.ActivityInfo
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.text.format.DateUtils
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.google.android.gms.common.api.Status
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.anko.alert
import com.garvovik.letsgo.car.driver.anko.intentFor
import com.garvovik.letsgo.car.driver.anko.toast
import com.garvovik.letsgo.car.driver.commons.Constants
import com.garvovik.letsgo.car.driver.commons.Global
import com.garvovik.letsgo.car.driver.commons.data.RideDs
import com.garvovik.letsgo.car.driver.network.NetworkView
import com.garvovik.letsgo.car.driver.ui.login.otp.LoginOtpActivity
import com.garvovik.letsgo.car.driver.ui.map.DeviceLocationEnabler
import com.garvovik.letsgo.car.driver.ui.map.DeviceLocationManager
import com.garvovik.letsgo.car.driver.ui.map.DialogManager
import com.garvovik.letsgo.car.driver.ui.map.LocationPermissionManager
import com.garvovik.letsgo.car.driver.ui.map.MapsActivity
import com.garvovik.letsgo.car.driver.ui.map.MapsIntent
import com.garvovik.letsgo.car.driver.ui.map.persistence.DriverPersistenceManagerImp
import com.garvovik.letsgo.car.driver.ui.request.incentive.IncentiveIndicator

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import java.util.Date

/**
 * The ride request screen. Started with the extras "ride" (Gson JSON of RideDs), "discount" and
 * "is_now"; the driver accepts or rejects before the countdown ends.
 */
class NewRequestActivity : AppCompatActivity(), NetworkView {

    /**
     * Parsed once, on first access; that happens in onCreate when mapManager is created for
     * getMapAsync.
     */
    private val ride: RideDs by lazy { Gson().fromJson(intent.getStringExtra("ride"), RideDs::class.java) }

    private val dialogManager: DialogManager by lazy { DialogManager(this) }
    private val driverPersistence: DriverPersistenceManagerImp by lazy { DriverPersistenceManagerImp(this) }

    /**
     * The method references give the managers the calls only an Activity can make; their results
     * come back through onRequestPermissionsResult and onActivityResult below.
     */
    private val deviceLocationEnabler: DeviceLocationEnabler by lazy { DeviceLocationEnabler(::requestEnablingLocation, this) }
    private val permissionManager: LocationPermissionManager by lazy { LocationPermissionManager(this, layoutInflater, ::requestLocationPermission) }
    /**
     * This single instance is passed to the map manager, the presenter and the interactor, so
     * connect and disconnect in onStart and onStop act for all three.
     */
    private val locationManager: DeviceLocationManager by lazy { DeviceLocationManager(this, permissionManager, deviceLocationEnabler) }
    private val mapManager: RequestMapManager by lazy {
        // The pickup and destination points come from the extension properties at the end of this
        // file; destinationPoint is null for a ride without a destination.
        RequestMapManager(this, permissionManager, locationManager, ride.pickupPoint, ride.destinationPoint,
                ride.pickupAddress, ride.destAddress)
    }

    /**
     * The interactor is built with this presenter, so the presenter only gets its interactor
     * through the assignment in onCreate.
     */
    private val presenter: NewRequestPresenter by lazy { NewRequestPresenter(this, locationManager, driverPersistence) }
    private val interactor: NewRequestInteractor by lazy {
        NewRequestInteractor(presenter, Global.serverCaller, driverPersistence, locationManager)
    }

    private val incentiveIndicator: IncentiveIndicator by lazy { findViewById<IncentiveIndicator>(R.id.newRequestIncentive) }
    private val countdownProgressBar: ProgressBar by lazy { findViewById<ProgressBar>(R.id.newRequestCountdown) }
    private val acceptButton: Button by lazy { findViewById<Button>(R.id.newRequestAcceptButton) }
    private val rejectButton: Button by lazy { findViewById<Button>(R.id.newRequestRejectButton) }

    /**
     * Null until startCountDown runs, so each cancel below is skipped when no timer was made.
     */
    private var countDownTimer: AcceptCountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_request)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // The cast throws if the layout has no SupportMapFragment with this id.
        val mapFragment = supportFragmentManager
                .findFragmentById(R.id.newRequestMap) as SupportMapFragment
        // Reading mapManager here creates it, and with it the ride, the permission manager and the
        // location managers.
        mapFragment.getMapAsync(mapManager)

        // Set before any other presenter call, because the interactor can only be handed to the
        // presenter after both exist.
        presenter.interactor = interactor
        presenter.remoteLog("NewRequestActivity onCreate")

        acceptButton.setOnClickListener { presenter.driverAccepted() }
        rejectButton.setOnClickListener { presenter.driverRejected() }

        // When an extra is missing, is_now defaults to false, which shows a relative time, and
        // discount defaults to 0, which shows the plain price.
        presenter.onViewReady(ride, intent.getBooleanExtra("is_now", false), intent.getIntExtra("discount", 0))
        interactor.logRideDisplayed(ride)

        // Started last, after the screen has been filled.
        startCountDown()
    }

    /**
     * The request can be answered for ACCEPT_WINDOW_MILLIS after it arrived, the same window after
     * which IncomingRequestPresenter drops a stored request. A screen opened again for the stored
     * request only gets the time that is left.
     */
    private fun startCountDown() {
        // Only a stored request with the same ride id counts; another ride's request, or none,
        // gives the full window.
        val storedRequest = driverPersistence.incomingRequest?.takeIf { it.rideDs.id == ride.id }
        // Milliseconds since the stored request arrived, or 0 when there is none.
        val passedMillis = storedRequest?.let { Date().time - it.requestTime.time } ?: 0L
        // Example: 7 500 ms passed leaves 12 500. 25 000 ms passed gives −5 000, raised to 0. A
        // requestTime in the future would give more than 20 000 and is lowered to 20 000.
        val millisLeft = (ACCEPT_WINDOW_MILLIS - passedMillis).coerceIn(0L, ACCEPT_WINDOW_MILLIS)

        // The bar counts whole seconds, so max is 20; 12 500 ms left starts it at 12, because
        // integer division drops the rest.
        countdownProgressBar.max = (ACCEPT_WINDOW_MILLIS / 1000).toInt()
        countdownProgressBar.progress = (millisLeft / 1000).toInt()
        // Ticks every 1 000 ms; the timer is given this activity, whose onTick and onTimerFinish
        // pass the events on to the presenter.
        countDownTimer = AcceptCountDownTimer(this, millisLeft, 1000).also { it.start() }
    }

    /**
     * Gets seconds, not milliseconds, and hands them on unchanged.
     */
    fun onTick(secondsUntilFinished: Int) {
        presenter.onTimerTick(secondsUntilFinished)
    }

    fun onTimerFinish() {
        presenter.onTimerFinish()
    }

    fun loadRideData(ride: RideDs, now: Boolean, discount: Int) {
        // A ride for now shows a fixed label; a scheduled ride shows its time relative to the
        // current time, at minute resolution, such as "in 15 minutes".
        findViewById<TextView>(R.id.newRequestTime).text = if (now) {
            getString(R.string.new_request_now)
        } else {
            DateUtils.getRelativeTimeSpanString(ride.time.time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()
        }
        findViewById<TextView>(R.id.newRequestPickupAddress).text = ride.pickupAddress

        // A ride without a destination hides the destination row.
        val destAddress = ride.destAddress
        findViewById<View>(R.id.newRequestDestLayout).visibility = if (destAddress == null) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.newRequestDestAddress).text = destAddress

        // A ride without a price is metered. With a discount the price is the discounted one.
        val price = ride.price
        // The format gets the price, the currency name and the discount in that order; the string
        // resource decides the wording.
        findViewById<TextView>(R.id.newRequestPrice).text = when {
            price == null -> getString(R.string.metered_ride)
            discount > 0 -> getString(R.string.new_request_price_with_discount, price, ride.currencyName, discount)
            else -> "${ride.currencyName} $price"
        }
        // The incentive passed is null when the ride has no price details.
        incentiveIndicator.populateOrHide(ride.currencyName, ride.priceDetails?.incentive)

        findViewById<TextView>(R.id.newRequestPassengerName).text = ride.passengerName
    }

    /**
     * The screen-on flag lasts as long as this window is shown.
     */
    fun keepScreenOn() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The request may be opened by a full-screen notification while the phone is locked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
    }

    fun showDistance(pickupPoint: LatLng, currentLocation: LatLng) {
        // distanceBetween writes metres into results[0]; dividing by 1000 gives kilometres as a
        // Float, so 2 350 m is shown as 2.35.
        val results = FloatArray(1)
        Location.distanceBetween(currentLocation.latitude, currentLocation.longitude,
                pickupPoint.latitude, pickupPoint.longitude, results)
        findViewById<TextView>(R.id.newRequestDistance).text = getString(R.string.new_request_distance_to_pickup, results[0] / 1000)
    }

    /**
     * Units are seconds, on the same scale as the max set in startCountDown.
     */
    fun setProgressBar(units: Int) {
        countdownProgressBar.progress = units
    }

    /*-----------------------------------------Ui states--------------------------------------------*/
    fun setRidePending() {
        setButtonsEnabled(true)
    }

    /**
     * Both buttons stay disabled while an answer is in flight, so a second tap cannot send another
     * accept or reject; setRidePending turns them back on.
     */
    fun setWaitingForAccepting() {
        setButtonsEnabled(false)
    }

    fun setWaitingForRejecting() {
        setButtonsEnabled(false)
    }

    /**
     * The ride was stored as the ongoing ride by the interactor; the map shows it from there.
     */
    fun setRideAccepted() {
        // Stopped first, so the countdown does not keep ticking after the ride is accepted.
        countDownTimer?.cancel()
        presenter.sendActive()
        // The extra tells MapsActivity that it was opened from this screen.
        val intent = intentFor<MapsActivity>(MapsIntent.mapsIntentFrom to MapsIntent.fromNewRequest.name)
        // NEW_TASK together with CLEAR_TASK clears every activity in the task, so Back cannot
        // return to the request.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finish()
    }

    fun setRideRejected() {
        countDownTimer?.cancel()
        finish()
    }

    /**
     * The timer is not cancelled here; onDestroy cancels it in any case.
     */
    fun setRideTimedOut() {
        finish()
    }

    private fun setButtonsEnabled(enabled: Boolean) {
        acceptButton.isEnabled = enabled
        rejectButton.isEnabled = enabled
    }

    /*-----------------------------------------Dialogs--------------------------------------------*/
    fun showProgressDialog() {
        // The same loading text is used as both title and message.
        dialogManager.showProgressDialog(getString(R.string.loading), getString(R.string.loading))
    }

    fun dismissProgressDialog() {
        dialogManager.dismissProgressDialog()
    }

    fun showRideCannotBeAcceptedDialog() {
        // Done closes the screen; the dialog stays cancelable, so Back only dismisses it and
        // leaves the screen open.
        alert(getString(R.string.new_request_cannot_be_accepted)) {
            positiveButton(getString(R.string.done)) {
                finish()
            }
        }.show()
    }

    /**
     * The previous ride was completed but its payment was not sent: the driver enters the amount
     * received before handling this request.
     */
    fun showRidePaymentDialog(fare: Int, discount: Int, currency: String) {
        val amountField = EditText(this).apply {
            // No signed flag, so only unsigned numbers, with or without decimals, can be typed.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        AlertDialog.Builder(this).apply {
            setTitle(R.string.prompt_payment_amount)
            setMessage(getString(R.string.new_request_previous_ride_payment, fare, currency, discount))
            setView(amountField)
            // Not cancelable, so Done is the only way to leave the dialog.
            setCancelable(false)
            // An empty or unparsable entry is sent as 0.0.
            setPositiveButton(R.string.done) { _, _ ->
                presenter.postPayment(amountField.text.toString().toDoubleOrNull() ?: 0.0)
            }
        }.show()
    }

    fun showPaymentLessThanRequiredPrice() {
        dialogManager.showPaymentLessThanRequiredPrice()
    }

    fun showPayment50SdgGreaterThanRequiredPrice(currency: String) {
        dialogManager.showPayment50SdgGreaterThanRequiredPrice(currency)
    }

    fun confirmPayment(amountDeducted: Int, currency: String, onPaymentConfirmed: () -> Unit) {
        dialogManager.confirmPayment(amountDeducted, currency, onPaymentConfirmed)
    }

    /*-----------------------------------------NetworkView--------------------------------------------*/
    override fun onConnectionError() {
        // Each network error closes the progress dialog before its toast, so the screen is usable
        // again.
        dialogManager.dismissProgressDialog()
        toast(R.string.connection_error)
    }

    override fun onUnknownErrorOccurred() {
        dialogManager.dismissProgressDialog()
        toast(R.string.unknown_error)
    }

    override fun invalidRequest() {
        dialogManager.dismissProgressDialog()
        toast(R.string.invalid_request)
    }

    /**
     * Clears the stored account and starts a fresh sign-in that Back cannot leave.
     */
    override fun onUnauthorized() {
        dialogManager.dismissProgressDialog()
        toast(R.string.unauthorized)
        // The stored data is cleared before sign-in starts, so the new screen finds no old
        // session.
        Global.persistence.deleteAll()
        val intent = intentFor<LoginOtpActivity>()
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finish()
    }

    /*-----------------------------------------Location--------------------------------------------*/
    override fun onStart() {
        super.onStart()
        // Paired with disconnect in onStop, so location updates stop while this screen is hidden.
        locationManager.connect()
    }

    override fun onStop() {
        super.onStop()
        locationManager.disconnect()
    }

    override fun onDestroy() {
        // The timer is stopped first, then the presenter is told, then any progress dialog is
        // closed so it does not outlive the window.
        countDownTimer?.cancel()
        presenter.onViewDestroyed()
        dialogManager.dismissProgressDialog()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // The permission manager handles the answer to the request made by
        // requestLocationPermission.
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the answer to the location-settings dialog is handled; other request codes are
        // ignored.
        if (requestCode == Constants.LOCATION_RESOLUTION_RESULT_CODE) {
            deviceLocationEnabler.onResolutionResult(resultCode)
        }
    }

    private fun requestLocationPermission(permissionsArray: Array<String>) {
        ActivityCompat.requestPermissions(this, permissionsArray, permissionManager.PERMISSION_REQUEST_LOCATION)
    }

    private fun requestEnablingLocation(status: Status) {
        try {
            // Shows the system dialog for turning location on; its answer comes back to
            // onActivityResult under the same code.
            status.startResolutionForResult(this, Constants.LOCATION_RESOLUTION_RESULT_CODE)
        } catch (e: IntentSender.SendIntentException) {
            toast(getString(R.string.your_device_is_not_supported))
            Log.e("NewRequestActivity", "startResolutionForResult failed", e)
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    companion object {
        /**
         * 20 000 ms, that is 20 s; startCountDown derives the bar's max and the timer length from
         * it.
         */
        private const val ACCEPT_WINDOW_MILLIS = 20_000L
    }
}

/**
 * Pickup coordinates are always present, so this never returns null.
 */
val RideDs.pickupPoint: LatLng
    get() = LatLng(pickupLat, pickupLng)

/**
 * Null when either destination coordinate is missing, so callers must handle rides without a
 * destination.
 */
val RideDs.destinationPoint: LatLng?
    get() {
        // Example: destLat set and destLng null returns null, the same as when both are missing.
        val lat = destLat ?: return null
        val lng = destLng ?: return null

        return LatLng(lat, lng)
    }
