/*
 * Driver dashboard screen that fills in vehicle, balance and ride statistics and takes top-up
 * payments. onCreate creates the lazily built presenter and interactor, links them, and calls
 * onViewReady. The activity then exposes methods that update the views: loading state,
 * onDataLoaded, showDriverData and the payment results. The pay button collects an amount in
 * PaymentPromptDialog and passes a DriverPaymentInfo to presenter.onPaymentRequested. Every
 * NetworkView error handler first restores the content views; onUnauthorized also logs the driver
 * out.
 */
package com.garvovik.letsgo.car.driver.ui.dashboard

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.appbar.AppBarLayout
import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.anko.alert
import com.garvovik.letsgo.car.driver.anko.createIntent
import com.garvovik.letsgo.car.driver.anko.startActivity
import com.garvovik.letsgo.car.driver.anko.toast
import com.garvovik.letsgo.car.driver.commons.Global
import com.garvovik.letsgo.car.driver.commons.driver.DriverDto
import com.garvovik.letsgo.car.driver.network.NetworkView
import com.garvovik.letsgo.car.driver.ui.dashboard.paymentlog.PaymentLogActivity
import com.garvovik.letsgo.car.driver.ui.login.otp.LoginOtpActivity
import com.squareup.picasso.Picasso
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import kotlinx.android.synthetic.main.activity_dashboard.*
import kotlinx.android.synthetic.main.activity_dashboard.view.*

class DashboardActivity : AppCompatActivity(), NetworkView {

    // Written by showDriverData. setupToolbar copies it into title only once, at creation. The
    // offset listener reads it on every collapse, so the collapsed title shows the most recent
    // driver name.
    var activityTitle: String = ""
    private val presenter by lazy { DashboardPresenter(this) }
    // Initialising this also initialises the presenter, because the presenter is passed into its
    // constructor.
    private val interactor by lazy { DashboardInteractor(presenter, Global.persistence, Global.serverCaller) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        setupToolbar()

        // The interactor is attached before onViewReady runs, so the presenter already holds it
        // when the view asks it to load.
        presenter.setInteractor(interactor)
        presenter.onViewReady()

        setupClickListeners()
    }
    // Calls onViewReady again so that the balance and statistics are reloaded after a transfer.
    fun showTransferSuccessfull(){
        toast(getString(R.string.transfer_successfull))
        presenter.onViewReady()
    }
    fun showBalanceInsufficient(){
        toast(getString(R.string.insufficient_balance))
    }
    // Sends the balance text as it is displayed, including the currency prefix and two decimals.
    // It is whatever onDataLoaded last wrote.
    fun setOnPaymentLogButtonAction(){
        driverPaymentsLog.setOnClickListener {
            startActivity<PaymentLogActivity>(
                    "balance" to dashboardLayout.driverBalance.text
            )
        }

    }
    // Each data load replaces the click listener, so a payment always uses the DTO from the latest
    // load.
    private fun setOnPayClickedAction(data:DashboardDataDto){

        payButton.setOnClickListener {
            processPayment(data)
        }

    }

    private fun setupToolbar() {
        setSupportActionBar(anim_toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        val upArrow = ContextCompat.getDrawable(this, R.drawable.back_button_toolbar)
        upArrow?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        supportActionBar!!.setHomeAsUpIndicator(upArrow)
        anim_toolbar.setNavigationOnClickListener { finish() }

        title = activityTitle

        val collapsingToolbarLayout = collapsing_toolbar
        // Show the title only while the app bar is fully collapsed
        appbar.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            internal var isShow = false
            // -1 means the range has not been measured yet. It is read once, on the first offset
            // callback.
            internal var scrollRange = -1

            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.totalScrollRange
                }
                // The offset runs from 0 when expanded to -totalScrollRange when fully collapsed.
                // For example, a range of 300 and an offset of -300 give 0.
                if (scrollRange + verticalOffset == 0) {
                    collapsingToolbarLayout.title = activityTitle
                    isShow = true
                } else if (isShow) {
                    collapsingToolbarLayout.title = " "
                    isShow = false
                }
            }
        })
    }

    fun onDataLoaded(dto: DashboardDataDto) {
        setOnPayClickedAction(dto)
        thisMonthLayout.visibility = View.VISIBLE
        dashboardLayout.carPlate.text = dto.plate
        dashboardLayout.carType.text = dto.vehicle
        // A null or empty model is shown as "---".
        dashboardLayout.carModel.text = dto.model?.takeIf { it.isNotEmpty() } ?: "---"
        // For example, currency "$" and balance 12.5 display as "$12.50". The formatting uses the
        // default locale.
        dashboardLayout.driverBalance.text = dto.currency + dto.balance.format(2)
        // Reaching the minimum exactly counts as low. The alarm and the dialog appear again on
        // every load while the balance stays low.
        if (dto.balance<=dto.minimumBalance){
            low_balance_alarm.visibility = View.VISIBLE
            alert(getString(R.string.low_balance_message)){
                positiveButton(getString(R.string.ok)) {

                }
            }.show()
        }
        else low_balance_alarm.visibility = View.GONE
        dashboardLayout.driverId.text = "ID: ${dto.driverId}"
        dashboardLayout.totalRides.text = dto.totalRidesNum.toString()
        dashboardLayout.completedRides.text = dto.completedRidesNum.toString()
        dashboardLayout.minimumActiveBalance.text = dto.minimumBalance.toString()
        // For example, 135 minutes displays as "2h:15m".
        val hours = dto.activeTimeInMinutes/60
        val minutes = dto.activeTimeInMinutes%60
        dashboardLayout.today_active_time.text = "${hours}h:${minutes}m"


        // Completed divided by (completed + cancelled), times 100, truncated. For example, 18 and
        // 2 give 90%. If both are 0, 0/0.0 is NaN, which toInt turns into 0, so the screen shows
        // 0%.
        val completionRate = ((dto.numOfCompletedRidesThisMonth / (dto.numOfCompletedRidesThisMonth+ dto.numOfCancelledRidesThisMonth).toDouble()) * 100).toInt()
        dashboardLayout.completionRate.text = "$completionRate%"
        // Uses the cancelled-after-on-the-way count over the same denominator. For example, 1 out
        // of 20 gives 5%.
        val rejectionRate = ((dto.numOfCancelledAfterOnTheWayThisMonth / (dto.numOfCompletedRidesThisMonth+ dto.numOfCancelledRidesThisMonth).toDouble()) * 100).toInt()
        dashboardLayout.rejectionRate.text = "$rejectionRate%"
        dashboardLayout.numOfCompletedRidesThisMonth.text = dto.numOfCompletedRidesThisMonth.toString()
        dashboardLayout.numOfCancelledRidesThisMonth.text = dto.numOfCancelledRidesThisMonth.toString()
        dashboardLayout.numOfCancelledAfterOnTheWayThisMonth.text = dto.numOfCancelledAfterOnTheWayThisMonth.toString()
    }

    // Shows the message, then clears stored data and restarts at login.
    override fun onUnauthorized() {
        dismissProgressDialog()
        toast(getString(R.string.incorrect_credentials))
        logout()
    }

    override fun invalidRequest() {
        dismissProgressDialog()
        toast(getString(R.string.invalid_request))
    }

    override fun onUnknownErrorOccurred() {
        dismissProgressDialog()
        toast(R.string.unknown_error)
    }

    override fun onConnectionError() {
        dismissProgressDialog()
        toast(R.string.connection_error)
    }

    // Hides the content while loading. dismissProgressDialog reverses all three views, so it also
    // shows thisMonthLayout even if no data has arrived yet.
    fun showLoadingProgressDialog() {
        dashboardProgressDialog.visibility = View.VISIBLE
        dashboardInfo.visibility = View.GONE
        thisMonthLayout.visibility = View.GONE
    }

    fun dismissProgressDialog() {
        dashboardProgressDialog.visibility = View.GONE
        dashboardInfo.visibility = View.VISIBLE
        thisMonthLayout.visibility = View.VISIBLE
    }

    fun showDriverData(driverIdentity: DriverDto) {
        // Only the collapsed-toolbar title picks this up; the title set during setupToolbar is not
        // changed.
        activityTitle = driverIdentity.name
        dashboardLayout.driverName.text = driverIdentity.name
        dashboardLayout.driverPhone.text = driverIdentity.phone
        dashboardLayout.driverEmail.text = driverIdentity.email
        // A blank URL skips Picasso and sets the placeholder directly.
        if (driverIdentity.imageUrl.isNotBlank()) {
            Picasso.with(this)
                    .load(driverIdentity.imageUrl)
                    .placeholder(ContextCompat.getDrawable(this, R.drawable.driver_placeholder))
                    .into(dashboardLayout.driverImage)
        } else {
            with(dashboardLayout.driverImage) {
                setImageDrawable(ContextCompat.getDrawable(this@DashboardActivity, R.drawable.driver_placeholder))
            }
        }
    }

    fun logout() {
        // Stored data is cleared before navigating. NEW_TASK together with CLEAR_TASK makes the
        // login screen the only activity left in the task.
        Global.persistence.deleteAll()
        val i = createIntent<LoginOtpActivity>()
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(i)
    }

    private fun setupClickListeners() {

    }
    // The DTO is captured in the lambda, so the licence number comes from the data load that set
    // up the listener.
    private fun processPayment(dashboardDataDto:DashboardDataDto){
        val paymentPrompt = PaymentPromptDialog(this,layoutInflater)
        paymentPrompt.showPaymentPrompt(
                processPayment = {paymentAmount -> onPaymentAmountEntered(dashboardDataDto,paymentAmount)},
                onFailedToGetAmount = ::onFailedToGetAmount
        )
    }
    private fun onPaymentAmountEntered(dashboardDataDto:DashboardDataDto,paymentAmount:Double){
        // The entered amount goes into the balance field. The driver name is read back from the
        // displayed TextView rather than from a DTO.
        val paymentInfo = DriverPaymentInfo(
                driverName = dashboardLayout.driverName.text.toString(),
                balance = paymentAmount,
                license = dashboardDataDto.licenseNumber,
                note = "notes"
        )
        presenter.onPaymentRequested(paymentInfo);

    }
    fun onFailedToGetAmount(){
        toast(getString(R.string.invalid_payment_amount))
    }
    // Opens PaymentWebActivity and passes the address under the "url" extra.
    fun redirectToPaymentUrl(url:String){
        startActivity<PaymentWebActivity>(
                "url" to url
        )
    }

    // This extension is visible only inside this class and formats using the default locale.
    fun Double.format(digits: Int) = String.format("%.${digits}f", this)

    // Wraps the base context with ViewPump so that view inflation in this activity passes through
    // its interceptors.
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }
}
