/*
 * Runs a balance transfer dialog in three stages: find the recipient by phone number, enter an
 * amount, then show a success panel. showTransferDialog inflates the layout, stores its views in
 * fields and wires click listeners that call the presenter, passing this controller as the
 * callback target. The presenter then calls the show and on methods below, which switch panel
 * visibility and mostly re-enable the transfer button through
 * dismissProgressDialogAndEnableButtons. The view fields stay null until showTransferDialog has
 * run, so callbacks made before then skip their view updates and only show toasts.
 */
package com.garvovik.letsgo.car.driver.ui.dashboard

import android.app.ProgressDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.anko.toast
import com.garvovik.letsgo.car.driver.network.NetworkInteractor
import com.garvovik.letsgo.car.driver.ui.dashboard.paymentlog.PaymentLogActivity
import com.garvovik.letsgo.car.driver.ui.dashboard.paymentlog.PaymentLogPresenter
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.transfer_balance_dialog.view.*

class BalanceTransferController(val activity: PaymentLogActivity, override val presenter: PaymentLogPresenter, private val inflater: LayoutInflater) : NetworkInteractor {

    // This field and the view fields below are reassigned on every showTransferDialog call, so
    // they refer to the most recently inflated dialog.
    private var dialogView: View? = null
    private var checkDriverLoadingLayout: ViewGroup? = null
    private var loadingProgressDialog: ProgressBar? = null
    private var checkDriverLayout: ViewGroup? = null
    private var getRecipientInfoButton: Button? = null
    private var transferBalanceLayout: ViewGroup? = null
    private var recipientImage: ImageView? = null
    private var recipientNameTextView: TextView? = null
    private var balanceEditText: EditText? = null
    private var transferBalanceButton: Button? = null
    private var transferSuccessfulLayout: ViewGroup? = null
    private var dismissButton: Button? = null
    private var progressDialog: ProgressDialog? = null
    // Set true only by onTransferSuccessfull and read by the dismiss listener, which decides
    // whether the presenter reloads.
    private var shouldRefreshBalance = false

    private var alertDialog: AlertDialog? = null


    fun showTransferDialog() {
        // Cleared so a success in an earlier dialog does not trigger a reload when this new one
        // closes.
        shouldRefreshBalance = false
        val transferDialogBuilder = AlertDialog.Builder(activity)
        dialogView = inflater.inflate(R.layout.transfer_balance_dialog, null)
        transferDialogBuilder.setView(dialogView)
        transferDialogBuilder.setCancelable(true)

        // Links the phone field to the picker, so isValidFullNumber and fullNumber below combine
        // the typed number with the chosen country code.
        dialogView?.countryCodePicker?.registerCarrierNumberEditText(dialogView?.recipientPhoneNumberEditText)
        checkDriverLoadingLayout = dialogView?.checkDriverLoadingLayout
        loadingProgressDialog = dialogView?.loadingProgressDialog
        checkDriverLayout = dialogView?.checkDriverLayout
        getRecipientInfoButton = dialogView?.getRecipientInfoButton
        transferBalanceLayout = dialogView?.transferBalanceLayout
        recipientImage = dialogView?.recipientImage
        recipientNameTextView = dialogView?.recipientNameTextView
        balanceEditText = dialogView?.balanceEditText
        transferBalanceButton = dialogView?.transferBalanceButton
        transferSuccessfulLayout = dialogView?.transferSuccessfulLayout
        dismissButton = dialogView?.dismissButton

        getRecipientInfoButton?.setOnClickListener {
            // Only a number the picker accepts reaches the presenter; otherwise the user gets a
            // toast and no request is made.
            if (dialogView?.countryCodePicker?.isValidFullNumber == true) {
                presenter.getRecipientInfo(dialogView?.countryCodePicker?.fullNumber
                        ?: "", this@BalanceTransferController)
            } else {
                toast(activity, dialogView?.context?.getString(R.string.enter_valid_phone) ?: "")
            }
        }

        transferBalanceButton?.setOnClickListener {
            // Disabled before the request so repeated taps do not send duplicate transfers; most
            // callbacks below re-enable it.
            transferBalanceButton?.isEnabled = false
            val balance = try {
                balanceEditText?.text?.toString()?.toDouble()
                        ?: 0.0
            } catch (e: NumberFormatException) {
                0.0
            }
            presenter.transferBalance(balance, this@BalanceTransferController)
        }

        dismissButton?.setOnClickListener {
            alertDialog?.dismiss()
        }

        // Resets the panels before showing, so the dialog always opens on the phone lookup stage.
        showCheckDriverLayout()

        alertDialog = transferDialogBuilder.create()
        alertDialog?.show()
        // Fires whether the dialog closes through dismissButton or by cancelling, because it is
        // cancelable; after a successful transfer it asks the presenter to reload.
        alertDialog?.setOnDismissListener {
            if (shouldRefreshBalance) {
                presenter.onViewReady()
            }
        }
    }

    // Lookup stage: shows the phone entry panel and hides the inner spinner, the amount panel and
    // the success panel.
    fun showCheckDriverLayout() {
        checkDriverLoadingLayout?.visibility = View.VISIBLE
        loadingProgressDialog?.visibility = View.GONE
        checkDriverLayout?.visibility = View.VISIBLE
        transferBalanceLayout?.visibility = View.GONE
        transferSuccessfulLayout?.visibility = View.GONE
    }

    // Amount stage, reached after a successful lookup. A null or blank imageUrl sets the
    // placeholder directly; otherwise Picasso shows the placeholder until the image loads.
    fun showTransferBalanceLayout(recipientInfo: RecipientInfoDto) {
        dismissProgressDialogAndEnableButtons()
        checkDriverLoadingLayout?.visibility = View.GONE
        loadingProgressDialog?.visibility = View.GONE
        transferSuccessfulLayout?.visibility = View.GONE
        transferBalanceLayout?.visibility = View.VISIBLE
        if (recipientInfo.imageUrl?.isNotBlank() == true) {
            Picasso.with(activity)
                    .load(recipientInfo.imageUrl)
                    .placeholder(ContextCompat.getDrawable(activity, R.drawable.driver_placeholder))
                    .into(recipientImage)
        } else {
            recipientImage?.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.driver_placeholder))
        }
        recipientNameTextView?.text = recipientInfo.fullName
    }

    // Opens a modal, non-cancelable spinner, and the stored reference is what
    // dismissProgressDialogAndEnableButtons closes.
    fun showProgressDialog() {
        progressDialog = ProgressDialog
                .show(
                        activity,
                        activity.getString(R.string.loading),
                        activity.getString(R.string.loading)
                )
                .apply {
                    setCancelable(false)
                    isIndeterminate = true
                }
    }

    fun dismissProgressDialogAndEnableButtons() {
        // The isShowing check lets this run harmlessly when no progress dialog is open, which the
        // many callbacks rely on.
        progressDialog?.let { if (it.isShowing) it.dismiss() }
        transferBalanceButton?.isEnabled = true
    }

    // Unlike the other error handlers, this one leaves the progress dialog and the button state
    // unchanged.
    fun showIncorrectBalanceError() {
        toast(activity, activity.getString(R.string.incorrect_balance))
    }

    fun showIncorrectPhoneError() {
        dismissProgressDialogAndEnableButtons()
        toast(activity, activity.getString(R.string.incorrect_phone_number))
    }

    override fun invalidRequest() {
        dismissProgressDialogAndEnableButtons()
        toast(activity, activity.getString(R.string.invalid_request))
    }

    override fun onUnknownError() {
        dismissProgressDialogAndEnableButtons()
        toast(activity, R.string.unknown_error)
    }

    override fun onConnectionError() {
        dismissProgressDialogAndEnableButtons()
        toast(activity, R.string.connection_error)
    }


    override fun onUnauthorized() {
        dismissProgressDialogAndEnableButtons()
        toast(activity, activity.getString(R.string.invalid_request))
    }

    // Returns to the lookup stage so the user can type a different number.
    fun onDriverNotFound() {
        dismissProgressDialogAndEnableButtons()
        showCheckDriverLayout()
        toast(activity, R.string.recipient_not_found)
    }

    fun onTransferSuccessfull() {
        dismissProgressDialogAndEnableButtons()
        checkDriverLoadingLayout?.visibility = View.GONE
        loadingProgressDialog?.visibility = View.GONE
        transferBalanceLayout?.visibility = View.GONE
        transferSuccessfulLayout?.visibility = View.VISIBLE
        // Only sets the flag; the balance reload waits until the dialog is dismissed.
        shouldRefreshBalance = true
    }

    fun onBalanceInsufficient() {
        dismissProgressDialogAndEnableButtons()
        toast(activity, R.string.insufficient_balance)
    }

    // A null limit gives the generic message; otherwise the limit is formatted into the string
    // with an MRU suffix, for example 50.0 becomes "50.0 MRU".
    fun onTransferLessThanMin(minTransferBalance: Double?) {
        dismissProgressDialogAndEnableButtons()
        if (minTransferBalance == null) {
            toast(activity, R.string.min_transfer)
        } else {
            toast(activity, activity.getString(R.string.min_transfer, "${minTransferBalance} MRU"))
        }
    }

    // Same pattern as the minimum case, but a null limit uses the separate max_transfer_null
    // message.
    fun onTransferMoreThanMax(maxTransferBalance: Double?) {
        dismissProgressDialogAndEnableButtons()
        if (maxTransferBalance == null) {
            toast(activity, R.string.max_transfer_null)
        } else {
            toast(activity, activity.getString(R.string.max_transfer, "${maxTransferBalance} MRU"))
        }
    }
}
