/*
 * Shows a driver's payment log in a RecyclerView and, when a balance is passed in, offers a
 * balance transfer. The presenter, interactor and transfer controller are created lazily, and
 * onCreate gives the interactor to the presenter before calling onViewReady. Loaded entries come
 * back through onDataLoaded, which formats each DTO in place and hands the rows with a non-zero
 * amount to RecyclerViewManager. The NetworkView error callbacks show a toast and hide the inline
 * loading bar.
 */
package com.garvovik.letsgo.car.driver.ui.dashboard.paymentlog

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.anko.toast
import com.garvovik.letsgo.car.driver.commons.Global
import com.garvovik.letsgo.car.driver.network.NetworkView
import com.garvovik.letsgo.car.driver.ui.dashboard.BalanceTransferController

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import java.sql.Timestamp
import java.text.SimpleDateFormat

import net.belbelio.app.orooma.common.recyclerview.RecyclerViewManager

class PaymentLogActivity : AppCompatActivity(), NetworkView {
    private val paymentLogPresenter by lazy {
        PaymentLogPresenter(this)
    }
    private val paymentLogInteractor by lazy {
        // Built from the presenter and the global persistence and serverCaller objects. It is
        // first accessed in onCreate through setInteractor.
        PaymentLogInteractor(paymentLogPresenter, Global.persistence, Global.serverCaller)
    }
    private val balanceTransferController by lazy {
        BalanceTransferController(this, paymentLogPresenter, layoutInflater)
    }

    /**
     * Every NetworkView error callback hides the inline ProgressBar, not the popup dialog held in
     * progressDialog.
     */
    override fun onUnauthorized() {
        toast("Unauthorized")
        dismissProgressDialog()
    }

    override fun invalidRequest() {
        toast("Invalid request information")
        dismissProgressDialog()
    }

    override fun onUnknownErrorOccurred() {
        toast("Error loading payment log")
        dismissProgressDialog()
    }

    override fun onConnectionError() {
        toast("Error connecting to server")
        dismissProgressDialog()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_log)
        // Set before onViewReady so the presenter already holds its interactor when the view
        // reports it is ready.
        paymentLogPresenter.setInteractor(paymentLogInteractor)
        paymentLogPresenter.onViewReady()

        // The balance label is filled and the transfer button gets its click listener only when
        // the intent extras contain a "balance" string.
        intent.extras?.run {
            getString("balance")?.let {
                findViewById<TextView>(R.id.balance_in_payment_log).text = it
                findViewById<TextView>(R.id.transferBalanceInPaymentInfo).setOnClickListener {
                    showTransferDialog()
                }
            }
        }
    }

    fun showLoadingProgressDialog() {
        findViewById<ProgressBar>(R.id.loadingPaymentInfoDialog).visibility = View.VISIBLE
    }

    fun dismissProgressDialog() {
        findViewById<ProgressBar>(R.id.loadingPaymentInfoDialog).visibility = View.GONE
    }

    var progressDialog: ProgressDialog? = null

    fun dismissPopupProgressDialog() {
        // Dismisses the popup only when it exists and is still showing.
        progressDialog?.run {
            if (isShowing) {
                dismiss()
            }
        }
    }


    fun onDataLoaded(paymentLog: List<PaymentLogDto>) {
        dismissProgressDialog()
        setUpRecyclerView()
        paymentLog.forEach { dto ->
            dto.apply {
                dateString = getFullDateTime(date)
                // A null operation falls back to the AdminCancelled name. The fold puts a space
                // before each uppercase letter, so "AdminCancelled" becomes " Admin Cancelled",
                // with a leading space.
                operationString = (operation ?: RidePaymentNote.AdminCancelled.name).fold("") { acc, c ->
                    if (c.isUpperCase()) "$acc $c"
                    else "$acc$c"
                }
                // A null balanceAfter becomes an empty string. For example, 12.5 becomes "12.50".
                balanceAfterFormatted = balanceAfter?.let {
                    format(it, 2)
                } ?: ""
                // Negative amounts become bold red HTML, for example -3.0 becomes "-3.00" in red.
                // Zero and positive amounts are shown in teal.
                styledAmount = "<font color='#e84e40'><strong>${format(dto.amount, 2)}</strong></font>".takeIf { amount < 0 }
                    ?: "<font color='#00acc1'>${format(dto.amount, 2)}</font>"

            }
        }
        // Rows whose amount is exactly 0.0 are dropped here even though they were formatted above.
        // The item click handler does nothing.
        RecyclerViewManager.setUp(
            R.layout.payment_log_item,
            this,
            findViewById<RecyclerView>(R.id.paymentLogRecyclerView),
            paymentLog.filter { it.amount != 0.0 }.toMutableList()
        ) { _, _ -> }
    }

    private fun showTransferDialog() {
        balanceTransferController.showTransferDialog()
    }

    private fun setUpRecyclerView() {
        // The layout manager is replaced with a new vertical one on every load.
        findViewById<RecyclerView>(R.id.paymentLogRecyclerView).layoutManager = LinearLayoutManager(this).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
    }

    private fun getFullDateTime(timeInMilliseconds: Long): String {
        // Uses a 24-hour clock and the device's default time zone and locale.
        val fullDateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
        val timeStamp = Timestamp(timeInMilliseconds)
        return fullDateFormat.format(timeStamp)
    }

    private fun format(value: Double, decimalPoints: Int): String {
        // Builds the pattern from decimalPoints, so 2 gives "%.2f". The default locale applies,
        // which means the decimal separator may be a comma.
        return String.format("%.${decimalPoints}f", value)
    }

    override fun attachBaseContext(newBase: Context) {
        // Lets ViewPump take part in view inflation for this activity, as in the info screen.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }
}
