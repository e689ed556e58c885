/*
 * Runs the driver's main map screen, showing the current ride, its price, map camera controls,
 * network status and incoming-ride counts. The presenter, interactor, map, location, permission
 * and dialog helpers are built lazily on first use. onCreate joins the presenter to the interactor
 * and hands the map fragment to the map manager. The presenter then drives the screen through the
 * MapsView overrides and the public show/hide methods. onStart and onStop pair up location,
 * EventBus and connectivity registration, and going active passes through a chain of notification
 * permission, overlay permission and a location fix before the presenter chooses a car type.
 */
package com.garvovik.letsgo.car.driver.ui.map

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.Spannable
import android.text.format.DateUtils
import android.text.style.StrikethroughSpan
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.gms.common.api.Status
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.navigation.NavigationView
import com.kyleduo.switchbutton.SwitchButton
import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.anko.alert
import com.garvovik.letsgo.car.driver.anko.intentFor
import com.garvovik.letsgo.car.driver.anko.startActivity
import com.garvovik.letsgo.car.driver.anko.toast
import com.garvovik.letsgo.car.driver.anko.dimentions.dip
import com.garvovik.letsgo.car.driver.commons.Constants
import com.garvovik.letsgo.car.driver.commons.Global
import com.garvovik.letsgo.car.driver.commons.data.RideDs
import com.garvovik.letsgo.car.driver.commons.data.RideStatus
import com.garvovik.letsgo.car.driver.commons.dto.CarTypeDto
import com.garvovik.letsgo.car.driver.commons.update.VersionCodePresenter
import com.garvovik.letsgo.car.driver.fcm.ridecancel.OpenRideDestinationChangedEvent
import com.garvovik.letsgo.car.driver.fcm.ridecancel.OpenRidePriceChangedEvent
import com.garvovik.letsgo.car.driver.fcm.ridecancel.RideCancelledEvent
import com.garvovik.letsgo.car.driver.fcm.ridecancel.StatusChangedEvent
import com.garvovik.letsgo.car.driver.network.dto.TerminatedByDriverConfig
import com.garvovik.letsgo.car.driver.ui.about.AboutActivity
import com.garvovik.letsgo.car.driver.ui.dashboard.DashboardActivity
import com.garvovik.letsgo.car.driver.ui.dashboard.info.PaymentInfoActivity
import com.garvovik.letsgo.car.driver.ui.dashboard.paymentlog.PaymentLogActivity
import com.garvovik.letsgo.car.driver.ui.login.otp.LoginOtpActivity
import com.garvovik.letsgo.car.driver.ui.login.outdated.OutdatedAppView
import com.garvovik.letsgo.car.driver.ui.map.canceling.RideCancelDialogManager
import com.garvovik.letsgo.car.driver.ui.map.destination.DriverDestinationView
import com.garvovik.letsgo.car.driver.ui.map.device.DriverDeviceManager
import com.garvovik.letsgo.car.driver.ui.map.incomingrequest.IncomingRequestPresenter
import com.garvovik.letsgo.car.driver.ui.map.notifications.NotificationsReceiver
import com.garvovik.letsgo.car.driver.ui.map.permissions.BackgroundLocationPermissionGetter
import com.garvovik.letsgo.car.driver.ui.map.persistence.DriverPersistenceManagerImp
import com.garvovik.letsgo.car.driver.ui.map.target.TargetIndicator
import com.garvovik.letsgo.car.driver.ui.notification.NotificationsActivity
import com.garvovik.letsgo.car.driver.ui.previous_rides.PreviousRidesActivity
import com.garvovik.letsgo.car.driver.ui.request.incentive.IncentiveIndicator

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MapsActivity : AppCompatActivity(), MapsView {

    /**
     * Runtime class name, used as the tag for the Log calls below.
     */
    private val TAG = this::class.simpleName


    private val drawerManager: DrawerManager by lazy { DrawerManager(this) }
    val dialogManager: DialogManager by lazy { DialogManager(this) }
    private val presenter: MapsPresenter by lazy { MapsPresenter(this) }
    private lateinit var notificationReceiver: NotificationsReceiver
    private val locationUpdateServiceConnection: LocationUpdateServiceConnection by lazy { LocationUpdateServiceConnection(this) }

    /**
     * The enabler receives requestEnablingLocation as a function reference so it can open the
     * system resolution dialog. Its answer comes back through onActivityResult under
     * LOCATION_RESOLUTION_RESULT_CODE.
     */
    private val deviceLocationEnabler: DeviceLocationEnabler by lazy { DeviceLocationEnabler(::requestEnablingLocation, this) }
    /**
     * Location permission requests go through requestLocationPermission with the manager's own
     * request code. The answers return to it from onRequestPermissionsResult.
     */
    private val permissionManager: LocationPermissionManager by lazy { LocationPermissionManager(this, layoutInflater, ::requestLocationPermission) }
    /**
     * These lazies depend on each other, so the first touch of mapManager also builds
     * locationManager, permissionManager and deviceLocationEnabler, in that order.
     */
    val locationManager: DeviceLocationManager by lazy { DeviceLocationManager(this, permissionManager, deviceLocationEnabler) }
    val mapManager: GoogleMapManager by lazy { GoogleMapManager(this, permissionManager, locationManager) }

    /**
     * The interactor holds the presenter, and onCreate hands this interactor back to the
     * presenter, so each references the other. Its first access, inside onCreate, also builds the
     * location chain.
     */
    private val interactor: MapsInteractor by lazy {
        MapsInteractor(
                presenter,
                DriverPersistenceManagerImp(this),
                Global.persistence,
                Global.serverCaller,
                locationManager)
    }

    /**
     * Listens for CONNECTIVITY_ACTION only between onStart and onStop.
     */
    private val networkReceiver: BroadcastReceiver by lazy { NetworkReceiver() }
    /**
     * Holds only the delayed fade of the network status card, so the offline branch can clear it
     * with removeCallbacksAndMessages(null) without touching other work.
     */
    private val networkStatusHandler = Handler()

    /**
     * Gets its own DriverPersistenceManagerImp instance, separate from the one built for the
     * interactor.
     */
    private val incomingRequestPresenter: IncomingRequestPresenter by lazy { IncomingRequestPresenter(this, DriverPersistenceManagerImp(this)) }
    private val driverDestinationView: DriverDestinationView by lazy { DriverDestinationView(this) }
    /**
     * Resolved by findViewById, so it must not be read before setContentView has run in onCreate.
     */
    private val incentiveAmountView: IncentiveIndicator by lazy { findViewById<IncentiveIndicator>(R.id.incentiveAmountView) }
    val targetIndicators: TargetIndicator by lazy { findViewById<TargetIndicator>(R.id.targetIndicators) }

    private val versionCodePresenter: VersionCodePresenter by lazy { VersionCodePresenter(OutdatedAppView(this)) }

    val cancellationDialogManager: RideCancelDialogManager by lazy { RideCancelDialogManager(this, this.layoutInflater) }

    /**
     * Holds the callback from the latest requestNotificationPermission call, because the
     * launcher's result lambda cannot receive a closure. Each new request overwrites it, and it
     * defaults to a no-op.
     */
    var notificationsPermissionsCallBack: () -> Unit = {}
    /**
     * Built eagerly with the activity. It shows its rationale through the same OK/Cancel dialog
     * used for overlay and notification permissions.
     */
    private val backgroundLocationPermissionGetter =
        BackgroundLocationPermissionGetter(this, ::showMessageForFloatingPermission)
    private val driverDeviceManager = DriverDeviceManager()
    /**
     * This launcher and the notification launcher are registered as property initializers because
     * AndroidX only accepts registration before the activity reaches STARTED. A non-OK result
     * re-prompts only while the overlay permission is still denied, and otherwise goes on as
     * granted: the settings screen returns a cancelled result even when the driver granted it.
     */
    private val startActivityFloatingPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            Log.i(TAG, "Floating Permission granted")

            showCarSelectionDialogOrSetActiveWithPermission()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This check runs only on M and later. On older versions a non-OK result falls through
            // both branches and the activation chain stops there.
            if (!Settings.canDrawOverlays(this)) {
                checkFloatingPermission()
            } else {
                showCarSelectionDialogOrSetActiveWithPermission()
            }
        }
    }

    /**
     * On denial the rationale dialog offers OK, which asks again with the same stored callback, or
     * Cancel, which sets the driver inactive. The loop therefore ends only on a grant or a Cancel.
     */
    private val requestNotificationsPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { isGranted: Boolean ->
        Log.i(TAG, "requestNotificationsPermissionLauncher: isGranted: $isGranted")
        if (isGranted) {
            // Permission Granted
            notificationsPermissionsCallBack()
        } else {
            // Permission Denied
            showMessageForFloatingPermission("Notifications are required for app operation") {
                requestNotificationPermission(notificationsPermissionsCallBack)
            }
        }
    }
    /**
     * setContentView must come first, because the lazy findViewById properties and the drawer
     * lookups below need the inflated layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        val mapFragment = supportFragmentManager
                .findFragmentById(R.id.map) as SupportMapFragment
        // mapManager is the map-ready callback. The map reaches it asynchronously after onCreate
        // returns, so the camera buttons can be tapped before it exists.
        mapFragment.getMapAsync(mapManager)

        // The interactor must be set before any presenter call that needs it. The remote log and
        // the intent handling just below both go through the presenter.
        presenter.setInteractor(interactor)
        // Assigned before onStart registers the EventBus subscribers, which are its only users
        // here.
        notificationReceiver = NotificationsReceiver(interactor)

        val drawerLayout: DrawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        val navView: NavigationView = findViewById(R.id.nav_view)
        drawerManager.setupDrawer(drawerLayout, navView)

        setupOnClickListeners()

        //Check what type of intent was passed to start maps activity
        intent.getStringExtra(MapsIntent.mapsIntentFrom)?.let { presenter.onViewHasIntent(MapsIntent.valueOf(it)) }
        // Passes the installed version code, or -1 when the lookup fails, to the presenter that
        // decides whether to show the outdated-app view.
        checkVersionCode()
        driverDestinationView.onViewCreated()
        targetIndicators.setupObservers(this)
        presenter.remoteLog("MapsActivity onCreate")
        driverDeviceManager.setUp()
        // Asks for notifications first. On Android 10 and later the background location check runs
        // only once that step calls back, so the two prompts never overlap.
        checkNotificationPermission {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                backgroundLocationPermissionGetter.checkBackgroundLocationPermission {}
            }
        }
    }

    /**
     * Runs callback at once below Android 13 or when the permission is already held. Otherwise it
     * runs later from the launcher result, after an optional rationale dialog. If the driver taps
     * Cancel in that dialog, callback never runs and the presenter is told the driver is inactive.
     */
    private fun checkNotificationPermission(callback: () -> Unit) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Permission not needed for Android versions below 13
            callback()
            return
        }

        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            callback()
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    android.Manifest.permission.POST_NOTIFICATIONS
                )
            ) {
                // Explain to the user why notifications are required
                showMessageForFloatingPermission("Notifications are required for app operation") {
                    requestNotificationPermission(callback)
                }
            } else {
                // Request permission directly
                requestNotificationPermission(callback)
            }
        }
    }


    /**
     * Called on every onResume.
     */
    private fun checkIncomingRequest() {
        incomingRequestPresenter.checkIncomingRequest()
    }

    private fun checkVersionCode() {
        val versionCode = try {
            // A failed lookup falls back to -1 rather than aborting onCreate.
            packageManager.getPackageInfo(packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            -1
        }
        versionCodePresenter.checkVersionCode(versionCode)
    }

    /**
     * Only requests made through ActivityCompat.requestPermissions, which here means location,
     * arrive here. Notification permission answers go to its result launcher instead.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Runs on every resume. The low-balance alert fires when the balance is at or below the
     * minimum, so a balance of 0 against a minimum of 0 shows it. The drawer header then shows the
     * currency and the balance to two decimals, for example 12.5 becomes "12.50". Tapping it opens
     * the payment log with the displayed text under "balance".
     */
    private fun getDriverBalance() {
        presenter.getDriverBalance {
            if (it.balance <= it.minimumBalance) {
                alert(getString(R.string.low_balance_message)) { }.show()
            }
            val navView: NavigationView = findViewById(R.id.nav_view)
            val balanceTextView = navView.getHeaderView(0).findViewById<TextView>(R.id.textBalance)
            balanceTextView.text = "${it.currency} ${it.balance.format(2)}"
            balanceTextView.setOnClickListener {
                startActivity(intentFor<PaymentLogActivity>("balance" to balanceTextView.text))
            }
        }
    }

    /**
     * Uses String.format with the default locale, so in a locale with a comma decimal separator
     * 12.5 prints as "12,50".
     */
    private fun Double.format(digits: Int) = "%.${digits}f".format(this)

    /**
     * Ride actions go to the presenter. Camera buttons go to mapManager, and those that need ride
     * points receive the presenter to read them from.
     */
    private fun setupOnClickListeners() {

        findViewById<LinearLayout>(R.id.viewRideInfo).setOnClickListener {
            presenter.buttonViewRideInfoClicked()
        }

        findViewById<TextView>(R.id.textNotes).setOnClickListener {
            presenter.showNotesClicked()
        }

        findViewById<LinearLayout>(R.id.viewCallPassenger).setOnClickListener {
            presenter.buttonViewCallPassengerClicked()
        }

        findViewById<LinearLayout>(R.id.viewCancelRide).setOnClickListener {
            presenter.buttonViewCancelRide()
        }

        findViewById<ImageButton>(R.id.buttonMapCurrentLoc).setOnClickListener {
            mapManager.zoomToCurrentPoint()
        }
        findViewById<ImageButton>(R.id.buttonMapSatellite).setOnClickListener {
            mapManager.switchMapType()
        }
        findViewById<ImageButton>(R.id.buttonMapPickup).setOnClickListener {
            mapManager.zoomToPickupPoint(presenter)
        }
        findViewById<ImageButton>(R.id.buttonMapDest).setOnClickListener {
            mapManager.zoomToDestPoint(presenter)
        }
        findViewById<ImageButton>(R.id.buttonMapCurrentToPick).setOnClickListener {
            mapManager.zoomToCurrentToPickupRoute(presenter)
        }
        findViewById<ImageButton>(R.id.buttonMapPickToDest).setOnClickListener {
            mapManager.zoomToPickupToDestRoute(presenter)
        }
        findViewById<LinearLayout>(R.id.navigateToWaze).setOnClickListener {
            showNavigationDialog()
        }
        findViewById<TextView>(R.id.incomingRidesTextView).setOnClickListener {
            navigateToIncomingRides()
        }

    }

    /**
     * Tries the app-specific navigate URI first. If no installed app handles it, startActivity
     * throws ActivityNotFoundException and a generic geo: query for the same coordinates is sent
     * instead.
     */
    fun startNavigation(point: LatLng) {
        try {
            val intent: Intent = Intent(Intent.ACTION_VIEW, Uri.parse("waze://?ll=${point.latitude},${point.longitude}&navigate=yes"))
            startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            val uri = "geo:0,0?q=${point.latitude},${point.longitude}"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            startActivity(intent)
        }
    }


    /**
     * Also hides the navigate button, which showMapsSecondaryCameraControls does not bring back.
     * showNavigateButton must be called separately.
     */
    fun hideMapsSecondaryCameraControls() {
        findViewById<ImageButton>(R.id.buttonMapPickup).visibility = View.GONE
        findViewById<ImageButton>(R.id.buttonMapDest).visibility = View.GONE
        findViewById<ImageButton>(R.id.buttonMapCurrentToPick).visibility = View.GONE
        findViewById<ImageButton>(R.id.buttonMapPickToDest).visibility = View.GONE
        hideNavigateButton()
    }


    /**
     * With noDest true, only the pickup-related buttons appear, because the destination and
     * pickup-to-destination zooms have no destination point.
     */
    fun showMapsSecondaryCameraControls(noDest : Boolean) {
        findViewById<ImageButton>(R.id.buttonMapPickup).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.buttonMapCurrentToPick).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.buttonMapDest).visibility = if(noDest) View.GONE else View.VISIBLE
        findViewById<ImageButton>(R.id.buttonMapPickToDest).visibility = if(noDest) View.GONE else View.VISIBLE
    }

    fun hideNavigateButton() {
        findViewById<LinearLayout>(R.id.navigateToWaze).visibility = View.GONE
    }

    fun showNavigateButton() {
        findViewById<LinearLayout>(R.id.navigateToWaze).visibility = View.VISIBLE
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // The same intent handling as onCreate, run when an existing instance receives a new
        // intent. It does nothing when the extra is absent.
        intent?.getStringExtra(MapsIntent.mapsIntentFrom)?.let { presenter.onViewHasIntent(MapsIntent.valueOf(it)) }
    }

    /**
     * Registration is paired one-to-one with onStop. EventBus throws if the same subscriber
     * registers twice, so it must stay paired. presenter.onViewReady runs last, after location and
     * event delivery are live.
     */
    override fun onStart() {
        super.onStart()
        locationManager.connect()
        EventBus.getDefault().register(this)
        registerReceiver(networkReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))

        presenter.onViewReady()
    }

    /**
     * The subscribers and the connectivity receiver are inactive while stopped, so events posted
     * in that window are not delivered here.
     */
    override fun onStop() {
        super.onStop()
        locationManager.disconnect()
        unregisterReceiver(networkReceiver)
        EventBus.getDefault().unregister(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The destination view receives every result, whatever the request code. The location
        // enabler gets only results carrying the code used by requestEnablingLocation.
        driverDestinationView.onActivityResults(requestCode, resultCode, data)
        if (requestCode == Constants.LOCATION_RESOLUTION_RESULT_CODE) {
            deviceLocationEnabler.onResolutionResult(resultCode)
        }
    }

    /**
     * The chosen car type is passed to presenter.setActive together with true.
     */
    fun showSelectionDialog(mainCarType: CarTypeDto, optionalCarType: CarTypeDto) {
        dialogManager.showSelectionDialog(mainCarType, optionalCarType) { selectedCarType ->
            presenter.setActive(selectedCarType, true)
        }
    }

    /**
     * Confirming disables the active state through the presenter. Declining sets the drawer's
     * active switch back to checked.
     */
    override fun showDisableActiveDialog() {
        dialogManager.showDisableActiveDialog({
            presenter.disableActive(true)
        }, {
            findViewById<DrawerLayout>(R.id.drawer_layout).findViewById<SwitchButton>(R.id.active_switch).isChecked = true
        })
    }

    override fun showLocationNotAvailableDialog() {
        dialogManager.showLocationNotAvailableDialog()
    }

    //Start location and location sender service
    fun startSendingLocationPeriodically(carType: CarTypeDto, duringRide: Boolean = false) {
        // Only carType reaches the service connection.
        locationUpdateServiceConnection.startSendingLocationPeriodically(carType)
    }

    fun stopSendingLocation() {
        locationUpdateServiceConnection.stopSendingLocation()
    }

    fun checkNumberOfIncomingRides() {
        presenter.checkNumberOfIncomingRides()
    }

    /**
     * Each call replaces the click listener, so only the most recent onClick is ever run.
     */
    override fun setPrimaryButtonState(primaryButtonMessage: String, onClick: () -> Unit) {
        findViewById<DrawerLayout>(R.id.drawer_layout).findViewById<Button>(R.id.button_primary).text = primaryButtonMessage

        findViewById<DrawerLayout>(R.id.drawer_layout).findViewById<Button>(R.id.button_primary).setOnClickListener {
            onClick()
        }
    }

    /**
     * isChecked is set before the listener is swapped. A click listener fires only on user taps,
     * so this programmatic change does not run onClick.
     */
    override fun setActiveSwitchState(isActive: Boolean, onClick: () -> Unit) {
        findViewById<DrawerLayout>(R.id.drawer_layout).findViewById<SwitchButton>(R.id.active_switch).isChecked = isActive

        findViewById<DrawerLayout>(R.id.drawer_layout).findViewById<SwitchButton>(R.id.active_switch).setOnClickListener {
            onClick()
        }
    }

    /**
     * Overload taking a string resource id instead of text, with the same listener-replacing rule.
     */
    fun setPrimaryButtonState(primaryButtonMessage: Int, onClick: () -> Unit) {
        findViewById<DrawerLayout>(R.id.drawer_layout).findViewById<Button>(R.id.button_primary).setText(primaryButtonMessage)

        findViewById<DrawerLayout>(R.id.drawer_layout).findViewById<Button>(R.id.button_primary).setOnClickListener {
            onClick()
        }
    }

    override fun showRideCompletedDialog() {
        toast(getString(R.string.thank_you_for_completing_ride))
    }

    override fun logout() {
        presenter.logout()
    }

    /**
     * NEW_TASK with CLEAR_TASK empties the back stack, so Back from login cannot return to this
     * map.
     */
    override fun navigateToLoginActivity() {
        startActivity(intentFor<LoginOtpActivity>().apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        })
    }

    /**
     * Opens the same screen as navigateToIncomingRides, told apart only by the
     * show_previous_requests flag, and closes the drawer afterward.
     */
    fun navigateToPreviousRides() {
        startActivity(intentFor<PreviousRidesActivity>("show_previous_requests" to true))
        val drawerLayout: DrawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawerManager.closeDrawer(drawerLayout)
    }

    fun navigateToIncomingRides() {
        startActivity(intentFor<PreviousRidesActivity>("show_previous_requests" to false))
        val drawerLayout: DrawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawerManager.closeDrawer(drawerLayout)
    }

    override fun navigateToDashboardActivity() {
        startActivity(intentFor<DashboardActivity>())
    }

    fun navigateToAboutActivity() {
        startActivity(intentFor<AboutActivity>())
    }

    fun navigateToNotificationsActivity() {
        startActivity(intentFor<NotificationsActivity>())
    }

    fun navigateToGeneralInfo() {
        startActivity<PaymentInfoActivity>()
    }


    /**
     * Uses permissionManager's own request code, so its result handler can recognise the answer
     * that onRequestPermissionsResult passes on.
     */
    internal fun requestLocationPermission(permissionsArray: Array<String>) {
        ActivityCompat.requestPermissions(this, permissionsArray, permissionManager.PERMISSION_REQUEST_LOCATION)
    }

    /**
     * Shows the system dialog for turning location on. The driver's choice returns to
     * onActivityResult under LOCATION_RESOLUTION_RESULT_CODE.
     */
    internal fun requestEnablingLocation(status: Status) {
        try {
            // Show the dialog by calling startResolutionForResult(),
            status.startResolutionForResult(this, Constants.LOCATION_RESOLUTION_RESULT_CODE)
        } catch (e: IntentSender.SendIntentException) {
            toast(getString(R.string.your_device_is_not_supported))
            Log.e("MapsActivity", "This app does not support your device (startResolutionForResult thrownan error")
        }

    }

    /**
     * Slides the panel back to its resting place and makes it visible at once, so it is seen
     * during the whole animation.
     */
    override fun showRideInfo() {
        findViewById<View>(R.id.secondaryRideInfoLayout).findViewById<LinearLayout>(R.id.rideInfo).animate()
                .translationY(0f)
        findViewById<View>(R.id.secondaryRideInfoLayout).findViewById<LinearLayout>(R.id.rideInfo).forceLayout()
        findViewById<View>(R.id.secondaryRideInfoLayout).requestLayout()
        findViewById<View>(R.id.secondaryRideInfoLayout).findViewById<LinearLayout>(R.id.rideInfo).visibility = View.VISIBLE
    }

    /**
     * Slides the panel down by the container height less 40dp, leaving a strip showing. For
     * example, a 400px container at density 3 moves 400 - 120 = 280px. The panel becomes GONE 300
     * ms later, once the slide has had time to play.
     */
    override fun hideRideInfo() {
        findViewById<View>(R.id.secondaryRideInfoLayout).findViewById<LinearLayout>(R.id.rideInfo).animate()
                .translationY(findViewById<View>(R.id.secondaryRideInfoLayout).height.toFloat() - this.dip(40))
        findViewById<View>(R.id.secondaryRideInfoLayout).findViewById<LinearLayout>(R.id.rideInfo).forceLayout()
        findViewById<View>(R.id.secondaryRideInfoLayout).requestLayout()
        Handler().postDelayed({
            findViewById<View>(R.id.secondaryRideInfoLayout).findViewById<LinearLayout>(R.id.rideInfo).visibility = View.GONE
        }, 300)
    }


    /**
     * An expired session is handled as a full logout through the presenter.
     */
    override fun onUnauthorized() {
        logout()
    }

    override fun invalidRequest() {
        // Each error callback closes any open progress dialog before showing its toast, so a
        // failed request does not leave the spinner up.
        dialogManager.dismissProgressDialog()
        toast(R.string.invalid_request)
    }

    override fun onUnknownErrorOccurred() {
        dialogManager.dismissProgressDialog()
        toast(R.string.unknown_error)
    }

    override fun onConnectionError() {
        dialogManager.dismissProgressDialog()
        toast(R.string.connection_error)
    }

    /*-----------------------------------------Public Fun--------------------------------------------*/
    fun toDip(dp: Int): Int {
        return dip(dp)
    }

    /**
     * Public entry to the activation chain: notification permission, then overlay permission, then
     * a location fix, then the presenter's decision. A Cancel in any rationale dialog stops it and
     * marks the driver inactive.
     */
    fun showCarSelectionDialogOrSetActive() {
        checkNotificationPermission {
            checkFloatingPermission()
        }
    }

    private fun showCarSelectionDialogOrSetActiveWithPermission() {
        // The presenter is called only once getLocation delivers a location.
        locationManager.getLocation { presenter.showCarSelectionDialogOrSetActive() }
    }

    /**
     * Makes the ride panel and map actions visible and fills them from the ride.
     */
    fun showRideActionsAndInfo(ride: RideDs) {
        val rideInfoLayout = findViewById<View>(R.id.secondaryRideInfoLayout)
        rideInfoLayout.visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.inMapActions).visibility = View.VISIBLE
        findViewById<TextView>(R.id.textPassengerName).text = ride.passengerName
        findViewById<TextView>(R.id.textPickupPointAddress).text = ride.pickupAddress
        findViewById<TextView>(R.id.textDestPointAddress).text = ride.destAddress

        //No notes before picking up
        findViewById<TextView>(R.id.textNotes).text = when (ride.status) {
            // While the ride is only accepted, a fixed message stands in for the passenger's
            // notes.
            RideStatus.accepted -> {
                getString(R.string.notes_not_available_before_on_the_way)
            }

            else -> {
                ride.notes.takeIf { it.isNotEmpty() } ?: getString(R.string.no_notes)
            }
        }
        // Minute resolution, so a ride time five minutes ago reads as a relative phrase such as "5
        // minutes ago" in the device language.
        findViewById<TextView>(R.id.textTime).text = DateUtils.getRelativeTimeSpanString(ride.time.time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()
        showRidePrice()
        // Opens the notes dialog on its own each time this runs for an on-the-way ride with notes.
        if (ride.status == RideStatus.onTheWay && ride.notes.isNotEmpty()) {
            showNotes()
        }

        // hideRideActionsAndInfo calls this with an empty currency and no incentive to clear it.
        incentiveAmountView.populateOrHide(
            ride.currencyName,
            ride.priceDetails?.incentive
        )
    }

    /**
     * Falls back to a price of 0 and the base currency when there is no ongoing ride.
     */
    fun showRidePrice() {
        val price = presenter.getOngoingRide()?.price ?: 0
        val currency = presenter.getOngoingRide()?.currencyName ?: Constants.BASE_CURRENCY
        val discount = presenter.getDiscount()

        findViewById<TextView>(R.id.textPrice).visibility = View.VISIBLE
        if (discount > 0) {
            // The resource receives the original price (discount + price), the charged price and
            // the currency. The strikethrough below covers as many leading characters as the
            // original price has digits, so the resource text must begin with that number. With
            // whole numbers 150 and 50, "200" gives a span of 0 to 3.
            findViewById<TextView>(R.id.textPrice).setText(getString(R.string.discounted_price_sdg, discount + price, price, currency), TextView.BufferType.SPANNABLE)
            (findViewById<TextView>(R.id.textPrice).text as Spannable).apply {
                setSpan(StrikethroughSpan(), 0, (discount + price).toString().length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        } else {
            findViewById<TextView>(R.id.textPrice).text = "$currency $price"
        }

        val textPrice = findViewById<TextView>(R.id.textPrice)
        val l = textPrice.length()
        // Shrinks long price text. Lengths 0 to 3 get 24sp, because the first branch wins at 3.
        // Lengths 4 to 11 fall linearly, for example 7 gives 24 - 56/11 ≈ 18.9sp and 11 gives
        // 16sp. Anything longer stays at 16sp.
        val size = when {
            l in 0..3 -> {
                24f
            }
            l in 3..11 -> {
                24f - (8f * l / 11)
            }
            else -> {
                16f
            }

        }
        // The single-argument setTextSize takes scaled pixels (sp).
        textPrice.setTextSize(size)
    }

    fun hideRideActionsAndInfo() {
        findViewById<View>(R.id.secondaryRideInfoLayout).visibility = View.GONE
        findViewById<LinearLayout>(R.id.inMapActions).visibility = View.GONE
        // Also clears the incentive view, so a later ride starts without a stale amount.
        hideRideInfo()
        incentiveAmountView.populateOrHide("", null)
    }

    /**
     * The message defaults to the title when none is given.
     */
    fun showProgressDialog(title: String, message: String = title) {
        dialogManager.showProgressDialog(title, message)
    }

    fun dismissProgressDialog() {
        dialogManager.dismissProgressDialog()
    }


    fun callNumber(num: String) {
        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // needed.
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse("tel:$num")
        startActivity(intent)
    }

    fun showRideCannotBeCancelledDialog() {
        toast(getString(R.string.ride_cannot_be_cancelled))
    }

    /**
     * destPoint may be null, and either route polyline in the pair may be missing.
     */
    fun showMarkersAndRoute(pickupPoint: LatLng, destPoint: LatLng?, routeOptionsPair: Pair<PolylineOptions?, PolylineOptions?>) {
        mapManager.showRideMarkers(pickupPoint, destPoint, routeOptionsPair)
    }

    fun clearMap() {
        mapManager.clearMap()
    }

    fun showPassengerCancelledRideDialog() {
        dialogManager.showPassengerCancelledRideDialog()
    }

    /**
     * EventBus delivers this on the main thread, and only between the register in onStart and the
     * unregister in onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRideCancelled(event: RideCancelledEvent) {
        notificationReceiver.onPassengerCancelledRide()
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the balance and checks for a pending incoming request each time the screen
        // returns to the foreground.
        getDriverBalance()
        checkIncomingRequest()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRideDestinationChanged(event: OpenRideDestinationChangedEvent) {
        notificationReceiver.onRideDestinationChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRidePriceChanged(event: OpenRidePriceChangedEvent) {
        notificationReceiver.onOpenRidePriceChanged()
    }

    fun showTimeIsEarlyForRide() {
        dialogManager.showTimeIsEarlyForRide()
    }

    fun showPaymentLessThanRequiredPrice() {
        dialogManager.showPaymentLessThanRequiredPrice()
    }

    fun showPayment50SdgGreaterThanRequiredPrice(currency: String) {
        dialogManager.showPayment50SdgGreaterThanRequiredPrice(currency)
    }

    fun hideCurrentRequest() {
        presenter.hideCurrentRequest()
        // Closes the drawer after asking the presenter to hide the request.
        val drawerLayout: DrawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawerManager.closeDrawer(drawerLayout)
    }

    fun showRideCannotBeSetHidden() {
        toast(getString(R.string.ride_set_hidden_condition))
    }

    fun showCannotCallPassengerBeforeOnTheWayDialog() {
        dialogManager.showCannotCallPassengerBeforeOnTheWayDialog()
    }

    fun savePickupToDestRoutePolylineOptions(polylineOptions: PolylineOptions) {
        presenter.savePickupToDestRoutePolylineOptions(polylineOptions)
    }

    fun saveCurrentToPickupRoutePolylineOptions(polylineOptions: PolylineOptions) {
        presenter.saveCurrentToPickupRoutePolylineOptions(polylineOptions)
    }

    fun setDriverStatus(status: String?) {
        findViewById<TextView>(R.id.textDriverCurrentStatus).text = status
    }

    fun startCancellationProcess() {
        // Starts cancellation by asking the presenter for the fees. showConfirmCancel then
        // continues to getReasonAndCancelRide only if the driver confirms.
        presenter.getCancellationFees()
    }

    fun showConfirmCancel(fees: Double, currency: String, terminatedByDriverConfig: TerminatedByDriverConfig) {
        dialogManager.showConfirmCancel(fees, currency) {
            presenter.getReasonAndCancelRide(terminatedByDriverConfig)
        }
    }

    fun showOutdatedRideStatus() {
        dialogManager.showOutdatedRideStatus()
    }

    fun getPayment(postPayment: (Double) -> Unit) {
        dialogManager.getPayment(postPayment)
    }

    fun confirmPayment(amountDeducted: Int, currency: String, onPaymentConfirmed: () -> Unit) {
        dialogManager.confirmPayment(amountDeducted, currency, onPaymentConfirmed)
    }

    fun showNotesNotAvailableBeforeOnTheWayDialog() {
        dialogManager.showNotesDialog(getString(R.string.notes_not_available_before_on_the_way))
    }

    fun showNotes() {
        // Uses the fallback text only when there is no ongoing ride or its notes are null. Unlike
        // showRideActionsAndInfo, it does not replace an empty string.
        dialogManager.showNotesDialog(presenter.getOngoingRide()?.notes ?: getString(R.string.no_notes))
    }


    private fun showNavigationDialog() {
        // The dialog reports whether both points should be used, and mapManager.navigate picks the
        // route from the presenter's ride.
        dialogManager.showNavigationDialog { hasBothPoints ->
            mapManager.navigate(hasBothPoints, presenter)
        }
    }

    fun showBookingKey(bookingKey: String?) {
        // Shows a dashed placeholder when the ride has no booking key.
        findViewById<TextView>(R.id.textRideBookingKey).text = bookingKey ?: "- - - - - -"
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onInternetConnectionChanged(event: StatusChangedEvent) {
        // Online turns the banner green and fades the card out after 3 seconds. The fade changes
        // only alpha, so the card stays VISIBLE. Offline cancels any pending fade, turns the
        // banner red and restores full opacity. The safe calls skip layouts that lack these views.
        if (event.status == StatusChangedEvent.ONLINE) {
            findViewById<TextView>(R.id.networkStatusTextView)?.setBackgroundResource(R.color.green_200)
            findViewById<TextView>(R.id.networkStatusTextView)?.text = getString(R.string.connected)
            // The handler is made with the activity on the UI thread, so the post lands there. A
            // disconnection before the fade drops it.
            networkStatusHandler.postDelayed({
                findViewById<CardView>(R.id.networkStatusCardView)?.animate()?.alpha(0f)
            }, 3000)
        } else {
            networkStatusHandler.removeCallbacksAndMessages(null)
            findViewById<TextView>(R.id.networkStatusTextView)?.setBackgroundResource(R.color.red_300)
            findViewById<TextView>(R.id.networkStatusTextView)?.text = getString(R.string.network_status_disconnected)
            findViewById<CardView>(R.id.networkStatusCardView)?.visibility = View.VISIBLE
            findViewById<CardView>(R.id.networkStatusCardView)?.animate()?.alpha(1f)
        }

    }

    fun showIncomingRidesNotification(size: Int) {
        findViewById<TextView>(R.id.incomingRidesTextView).visibility = View.VISIBLE
        findViewById<TextView>(R.id.incomingRidesNotificationTextView).visibility = View.VISIBLE
        // The badge shows the raw count, for example 3 becomes "3".
        findViewById<TextView>(R.id.incomingRidesNotificationTextView).text = size.toString()
    }

    fun hideIncomingRidesNotification() {
        findViewById<TextView>(R.id.incomingRidesTextView).visibility = View.GONE
        findViewById<TextView>(R.id.incomingRidesNotificationTextView).visibility = View.GONE
    }

    override fun setPrice(price: Int) {

    }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context so views inflated by this activity pass through ViewPump's
        // inflation interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }


    fun moveCameraToPickupToDestRoute() {
        // The ready check lives in mapManager, so this can be called before the map has loaded.
        mapManager.zoomToPickupIfMapIsReady(presenter)
    }

    fun moveCameraToDriverLocation() {
        mapManager.zoomToDriverLocation()
    }

    fun getDriverDestination() {
        driverDestinationView.getDriverDestination()
    }

    fun hideDriverDestination() {
        driverDestinationView.hideControls()
    }

    /**
     * The primary button and the active switch are made exclusive. While the button is visible the
     * switch ignores taps. INVISIBLE rather than GONE keeps the button's space in the layout.
     */
    fun setPrimaryButtonVisibility(isVisible: Boolean) {
        if (isVisible) {
            findViewById<DrawerLayout>(R.id.drawer_layout).findViewById<Button>(R.id.button_primary).visibility =
                View.VISIBLE
            findViewById<DrawerLayout>(R.id.drawer_layout).findViewById<SwitchButton>(R.id.active_switch).isClickable =
                false
        } else {
            findViewById<DrawerLayout>(R.id.drawer_layout).findViewById<Button>(R.id.button_primary).visibility =
                View.INVISIBLE
            findViewById<DrawerLayout>(R.id.drawer_layout).findViewById<SwitchButton>(R.id.active_switch).isClickable =
                true
        }
    }


    /**
     * Shared rationale dialog for overlay, notification and background-location permissions. OK
     * runs callback. Cancel tells the presenter the driver is inactive, so declining any of these
     * prompts leaves the driver offline.
     */
    internal fun showMessageForFloatingPermission(message: String,callback: () -> Unit) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton("OK") { dialog, which ->
                callback()
            }
            .setNegativeButton("Cancel") { dialog, which ->
                // Handle Cancel
                presenter.onStatusSetInactive()
            }
            .create()
            .show()
    }

    /**
     * Below M the chain continues directly. From M on, a missing overlay permission leads through
     * the rationale dialog to this app's overlay settings page. The answer returns to
     * startActivityFloatingPermission, which continues the chain or asks again.
     */
    private fun checkFloatingPermission() {
        System.out.println("checkFloatingPermission")
        // Requires API 23 or later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                showMessageForFloatingPermission  ("To use this feature, overlay permission is required") {
                    // The package: URI opens the settings page for this app rather than the
                    // general overlay list.
                    val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
                    startActivityFloatingPermission.launch(intent)
                }
            } else {
                // Permission is already granted
                showCarSelectionDialogOrSetActiveWithPermission()
            }
        } else {
            // No need to check for permission on devices below Marshmallow
            showCarSelectionDialogOrSetActiveWithPermission()
        }
    }


    /**
     * Callers in this class reach this only on Android 13 and later. Below that it returns without
     * running callback.
     */
    internal fun requestNotificationPermission(callback: () -> Unit) {
        Log.i(TAG, "requestNotificationPermission")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Permission not needed for Android versions below 13
            return
        }
        // Must be stored before launching, because the launcher's result lambda reads it to
        // continue the flow.
        notificationsPermissionsCallBack = callback
        requestNotificationsPermissionLauncher.launch(
            android.Manifest.permission.POST_NOTIFICATIONS
        )
    }
}
