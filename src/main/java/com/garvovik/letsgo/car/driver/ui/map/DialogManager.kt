/*
 * Builds and shows the ride screen's alert and progress dialogs, each method making a fresh
 * AlertDialog from the shared context and turning button taps into calls of the lambdas the caller
 * passes in. Every alert is stored in alertDialog, replacing the one before, and the progress
 * dialog in progressDialog, so callers reach the current dialogs through these fields.
 * showProgressDialog and dismissProgressDialog work as a pair, since the user cannot cancel the
 * progress dialog. The notes dialog also scans free text for phone numbers and makes each one open
 * the dialer.
 */
package com.garvovik.letsgo.car.driver.ui.map

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.anko.dimentions.dip
import com.garvovik.letsgo.car.driver.anko.textColor
import com.garvovik.letsgo.car.driver.commons.dto.CarTypeDto
import com.garvovik.letsgo.car.driver.commons.dto.uiName
import java.util.regex.Pattern

class DialogManager(val context: Context) {
    /**
     * Holds the last alert shown by any method here; each show overwrites it, and nothing in this
     * class dismisses the earlier one.
     */
    var alertDialog: AlertDialog? = null
    /**
     * Set by showProgressDialog and kept after dismissal; dismissProgressDialog checks isShowing,
     * so a reference to a dismissed dialog is skipped.
     */
    var progressDialog: ProgressDialog? = null

    fun showSelectionDialog(mainCarType: CarTypeDto, optionalCarType: CarTypeDto, setActive: (carType: CarTypeDto) -> Unit) {
        val mainName = mainCarType.uiName
        // The positive label pairs both names, e.g. optional "A" and main "B" give "A + B", while
        // the negative button offers the main type alone.
        val optionalName = "${optionalCarType.uiName} + $mainName"

        val dialogBuilder = AlertDialog.Builder(context).apply {
            setMessage(R.string.enable_economic_dialog)
            setPositiveButton(optionalName) { _, _ -> setActive(optionalCarType) }
            setNegativeButton(mainName) { _, _ -> setActive(mainCarType) }
        }
        alertDialog = dialogBuilder.show()
    }

    fun showDisableActiveDialog(disableActive: () -> Unit, keepActive: () -> Unit) {
        val dialogBuilder = AlertDialog.Builder(context).apply {
            setMessage(R.string.disable_active_dialog)
            setPositiveButton(R.string.disable_active) { _, _ -> disableActive() }
            setNegativeButton(R.string.stay_active) { _, _ -> keepActive() }
        }
        alertDialog = dialogBuilder.show()
    }

    fun showLocationNotAvailableDialog() {
        alertDialog = AlertDialog.Builder(context).apply {
            setMessage(R.string.location_not_available)
            setPositiveButton(R.string.done) { _, _ -> }
        }.show()
    }

    fun showProgressDialog(title: String, message: String) {
        // ProgressDialog.show displays the dialog at once; with setCancelable(false) the back key
        // does not close it, so dismissProgressDialog is the way to remove it.
        progressDialog = ProgressDialog.show(context, title, message).apply {
            setCancelable(false)
            isIndeterminate = true
        }
    }

    fun dismissProgressDialog() {
        // Does nothing when no progress dialog was ever shown or it is already hidden.
        progressDialog?.takeIf {
            it.isShowing
        }?.apply {
            dismiss()
        }
    }

    fun showPassengerCancelledRideDialog() {
        alertDialog = AlertDialog.Builder(context).apply {
            setMessage(R.string.ride_cancelled)
            setPositiveButton(R.string.done) { _, _ -> }
        }.show()
    }

    fun showTimeIsEarlyForRide() {
        alertDialog = AlertDialog.Builder(context).apply {
            setMessage(R.string.time_early_for_ride)
            setPositiveButton(R.string.done) { _, _ -> }
        }.show()
    }

    fun showPaymentLessThanRequiredPrice() {
        alertDialog = AlertDialog.Builder(context).apply {
            setMessage(R.string.payment_less_than_price)
            setPositiveButton(R.string.done) { _, _ -> }
        }.show()
    }

    fun showPayment50SdgGreaterThanRequiredPrice(currency: String) {
        alertDialog = AlertDialog.Builder(context).apply {
            setMessage(context.getString(R.string.amount_cannot_be_50_more, currency))
            setPositiveButton(R.string.done) { _, _ -> }
        }.show()
    }

    fun showNotesDialog(notes: String) {
        val spannable: SpannableStringBuilder = SpannableStringBuilder(notes)
        // The first alternative is one of +, 0, 9 or 1 followed by ASCII digits, e.g. "0912345678"
        // in "call 0912345678"; the second is a run of + and Arabic-Indic digits, for numbers
        // written in that script. At each position the first alternative is tried first.
        val pattern = "[+091][\\d]*|[+٠١٢٣٤٥٦٧٨٩]*"
        Pattern.compile(pattern).matcher(notes).let {
            while (it.find()) {
                val start = it.start()
                val end = it.end()
                val num = notes.subSequence(start, end).toString()

                // Each match's exact character range becomes its own clickable span carrying the
                // matched text as the number to dial.
                spannable.setSpan(ClickablePhoneSpan(num), start, end, 0)
            }
        }

        val message = TextView(context).apply {
            text = spannable
            autoLinkMask = -1
            // Without LinkMovementMethod the TextView would not pass taps on to the
            // ClickablePhoneSpan instances.
            setMovementMethod(LinkMovementMethod.getInstance())
            setPadding(context.dip(18), 0, context.dip(18), 0)
            textSize = 18f
            textColor = context.resources.getColor(R.color.grey_800)
        }
        val dialogBuilder = AlertDialog.Builder(context).apply {
            setTitle("Notes")
            setPositiveButton(R.string.done) { _, _ -> }
            setView(message)
        }
        alertDialog = dialogBuilder.show()
    }

    /**
     * Declared inner so onClick can use the enclosing DialogManager's context; ACTION_DIAL only
     * fills the dialer with num, and the user still places the call.
     */
    inner class ClickablePhoneSpan constructor(val num: String) : ClickableSpan() {
        override fun onClick(widget: View) {
            val callIntent = Intent(Intent.ACTION_DIAL)
            callIntent.data = Uri.parse("tel:$num")
            context.startActivity(callIntent)
        }
    }

    fun showCannotCallPassengerBeforeOnTheWayDialog() {
        alertDialog = AlertDialog.Builder(context).apply {
            setMessage(R.string.cannot_call_passenger)
            setPositiveButton(R.string.done) { _, _ -> }

        }.show()
    }

    fun showConfirmCancel(fees: Double, currency: String, cancelRide: () -> Unit ) {
        // This is an exact comparison: only a fee of exactly 0.0 gets the plain confirmation, and
        // any other value, e.g. 5.0, is shown as "5.0" next to the currency.
        val message = if (fees == 0.0)
            context.getString(R.string.confirm_cancelation)
        else
            context.getString(R.string.confirm_cancelation_with_fees,
                    fees.toString(), currency)

        val dialogBuilder = AlertDialog.Builder(context).apply {
            setMessage(message)
            setPositiveButton(R.string.yes) { _, _ -> cancelRide() }
            setNegativeButton(R.string.no) { _, _ -> }
        }
        alertDialog = dialogBuilder.show()
    }

    fun showConfirmTermination(terminateRide: () -> Unit ) {
        val dialogBuilder = AlertDialog.Builder(context).apply {
            setTitle(R.string.confirm_termination)
            setMessage(R.string.confirm_termination_details)
            setPositiveButton(R.string.yes) { _, _ -> terminateRide() }
            setNegativeButton(R.string.no) { _, _ -> }
        }
        alertDialog = dialogBuilder.show()
    }

    fun showOutdatedRideStatus() {
        val dialogBuilder = AlertDialog.Builder(context).apply {
            setMessage(R.string.outdated_ride_status_message)
            setPositiveButton(R.string.done) { _, _ -> }
        }
        alertDialog = dialogBuilder.show()

    }


    fun getPayment(postPayment: (driverPrice: Double) -> Unit) {
        // Assigned once inside the apply block below and read later by the Done listener, so it
        // refers to the same field the user typed into.
        val inputField: EditText
        val layout = LinearLayout(context).apply {
            val padding = context.dip(16)
            setPadding(padding, padding, padding, padding)
            orientation = LinearLayout.VERTICAL
            val prompt = TextView(context).apply {
                text = context.getString(R.string.prompt_payment_info)
            }
            addView(prompt)
            inputField = EditText(context)
            addView(inputField)
        }

        val alertDialogBuilder = AlertDialog.Builder(context).apply {
            setMessage(R.string.prompt_payment_amount)
            setView(layout)
            // Empty or non-numeric text, e.g. "abc", is reported as 0.0, while "12.5" gives 12.5;
            // there is no negative button, so closing the dialog any other way calls nothing.
            setPositiveButton(R.string.done) { _, _ ->
                postPayment(inputField.text.toString().toDoubleOrNull() ?: 0.0)
            }
        }

        alertDialog = alertDialogBuilder.show()
    }


    fun confirmPayment(amountDeducted: Int, currency: String, onPaymentConfirmed: () -> Unit) {
        val alertDialogBuilder = AlertDialog.Builder(context).apply {
            // The amount is put in front of the localized sentence, e.g. 30 followed by the
            // will_be_deducted text with the currency filled in.
            setMessage("$amountDeducted ${context.getString(R.string.will_be_deducted, currency)}")
            setPositiveButton(R.string.confirm) { _, _ ->
                onPaymentConfirmed()
            }
            setNegativeButton(R.string.cancel) { _, _ -> }
        }
        alertDialog = alertDialogBuilder.show()
    }

    fun showNavigationDialog(navigate: (activatePickup: Boolean) -> Unit) {
        val dialogBuilder = AlertDialog.Builder(context).apply {
            setMessage(R.string.choose_navigation_point)
            // The pickup button maps to true and the destination button to false in the navigate
            // callback.
            setPositiveButton(R.string.pickup_point) { _, _ -> navigate(true) }
            setNegativeButton(R.string.destination_point) { _, _ -> navigate(false) }
        }
        alertDialog = dialogBuilder.show()
    }

}
