/*
 * Shows a screen with payment information text fetched from the server. onCreate inflates the
 * layout, sets up the toolbar, then starts the load. The load shows a non-cancelable progress
 * dialog before the call, dismisses it afterwards, shows a toast on error, and writes the response
 * text into a TextView. The dialog is kept in a field so the after hook can dismiss the same
 * instance that the before hook opened.
 */
package com.garvovik.letsgo.car.driver.ui.dashboard.info

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.anko.toast
import com.garvovik.letsgo.car.driver.commons.ServerCaller
import com.garvovik.letsgo.car.driver.commons.makeNetworkCall

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PaymentInfoActivity : AppCompatActivity() {

    /**
     * Created on first access, which happens inside the background work, and reused for the life
     * of the activity.
     */
    private val serverCalls: ServerCaller by lazy {
        ServerCaller()
    }

    /**
     * Null until showProgressDialog first runs; each call replaces it with a new dialog.
     */
    private var progressDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_info)
        setupToolbar()

        loadPaymentInfo()
    }

    /**
     * The four lambdas are handed to makeNetworkCall. The view update is wrapped in
     * withContext(Dispatchers.Main), so the TextView is only touched on the main thread whichever
     * dispatcher runs backgroundWork.
     */
    private fun loadPaymentInfo() {
        makeNetworkCall(
            before = {
                showProgressDialog()
            },
            after = {
                dismissProgressDialog()
            },
            onError = {
                toast("Failed to load.")
            },
            backgroundWork = {
                val paymentMetaResponse = serverCalls.getPaymentMeta()
                withContext(Dispatchers.Main) {
                    findViewById<TextView>(R.id.paymentInfoTextView).text = paymentMetaResponse.text
                }
            })
    }


    /**
     * The null check covers a dialog that was never shown, and the isShowing check skips one that
     * is already closed.
     */
    private fun dismissProgressDialog() {
        progressDialog?.run {
            if (isShowing) {
                dismiss()
            }
        }
    }

    private fun showProgressDialog() {
        // The loading string is used for both the title and the message.
        progressDialog = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.loading))
        progressDialog?.apply {
            // Not cancelable, so the dialog stays up until the after block dismisses it.
            setCancelable(false)
            isIndeterminate = true
        }
    }


    private fun setupToolbar() {
        val title = getString(R.string.general_info)
        setTitle(title)
        // Enabling home-as-up shows the back arrow, and onSupportNavigateUp handles its press.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        // Returning true reports the up navigation as handled after the activity is closed.
        return true
    }

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context lets ViewPump take part in view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }
}
