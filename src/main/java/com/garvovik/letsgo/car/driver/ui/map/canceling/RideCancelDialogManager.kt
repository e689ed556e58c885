/*
 * Builds and shows a dialog where the driver picks a reason to cancel or terminate a ride, then
 * reports that choice through a callback. showDialog must run first: it inflates a fresh view,
 * stores the callback and mandatory flag, and adds one radio button per configured termination
 * reason. Clicking a reason records it with a terminate flag and relabels the submit button.
 * Submitting passes the reason text and that flag to the callback, then dismisses the dialog.
 */
package com.garvovik.letsgo.car.driver.ui.map.canceling

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.appcompat.app.AlertDialog

import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.anko.toast
import com.garvovik.letsgo.car.driver.network.dto.TerminatedByDriverConfig
import com.garvovik.letsgo.car.driver.network.dto.uiText

class RideCancelDialogManager(@SuppressLint("StaticFieldLeak") private val context: Context, @SuppressLint("StaticFieldLeak") private val inflater: LayoutInflater) {
    private var alertDialog: AlertDialog? = null
    /**
     * When true, the submit button starts hidden, and submitting needs a clicked reason; typed
     * text alone only shows a toast.
     */
    private var isMandatory = false
    private var dialogView: View? = null
    /**
     * Receives the reason text and whether the ride is terminated rather than cancelled.
     */
    private var cancelRide: ((String, Boolean) -> Unit)? = null
    private var cancellationReason: String? = null
    /**
     * True only when the last clicked reason came from the configured termination list.
     */
    private var isTerminatingRide = false
    fun showDialog(isMandatory: Boolean, terminatedByDriverConfig: TerminatedByDriverConfig, cancelRide: (String, Boolean) -> Unit) {
        this.cancelRide = cancelRide
        this.isMandatory = isMandatory
        val builder = AlertDialog.Builder(context)
        // A new view is inflated on every call, so the view getters below read the current dialog
        // and return null before the first call.
        dialogView = inflater.inflate(R.layout.cancellation_dialog, null)
        builder.setView(dialogView)
        builder.setCancelable(true)
        // A mandatory dialog shows no submit button until a reason is clicked.
        if (isMandatory) {
            cancelRideButton?.visibility = View.GONE
        } else {
            cancelRideButton?.visibility = View.VISIBLE
        }
        otherReasonEditText?.visibility = View.GONE
        cancelRideButton?.setOnClickListener { onSubmitReasonClicked() }
        val radioGroup = dialogView!!.findViewById<RadioGroup>(R.id.cancellationReasonsRadioGroup)
        if (terminatedByDriverConfig.canTerminate) {
            // Each button goes in at index 0, so with reasons A then B, B sits above A, and both
            // sit above the static options.
            radioGroup?.context?.let { ctx ->
                terminatedByDriverConfig.reasons.forEach {
                    val button = RadioButton(ctx)
                    button.text = it.uiText()
                    // The reason's en text is what gets submitted, while the button shows
                    // uiText().
                    button.setOnClickListener { _ -> onReasonSelected(it.en, true) }
                    radioGroup.addView(button, 0)
                }
            }
        }
        // This static option cancels rather than terminates, because isTerminatingRide keeps its
        // default of false.
        dialogView!!.findViewById<View>(R.id.driverWantsToCancelRadio).setOnClickListener { onReasonSelected(CancellationReason.DriverWantsToCancel.persistenceName) }
        alertDialog = builder.create()
        alertDialog?.show()
    }

    /**
     * Looked up on every access, so it follows whichever dialogView is current.
     */
    private val cancelRideButton: Button?
        get() {
            return dialogView?.findViewById<Button>(R.id.cancelRideButton)
        }
    private val otherReasonEditText: EditText?
        get() = dialogView?.findViewById<EditText>(R.id.otherReasonEditText)

    /**
     * Clears the selection and shows the free-text field, so a submit falls back to the typed
     * text.
     */
    private fun onOthersClicked() {
        cancellationReason = null
        isTerminatingRide = false
        cancelRideButton?.setText(R.string.cancel_ride)
        cancelRideButton?.visibility = View.VISIBLE
        otherReasonEditText?.visibility = View.VISIBLE
    }

    /**
     * Each click overwrites the previous choice and hides the free-text field again.
     */
    private fun onReasonSelected(reason: String, isTerminatingRide: Boolean = false) {
        cancellationReason = reason
        this.isTerminatingRide = isTerminatingRide
        cancelRideButton?.apply {
            if (isTerminatingRide) {
                setText(R.string.terminate_ride)
            } else {
                setText(R.string.cancel_ride)
            }
        }
        cancelRideButton?.visibility = View.VISIBLE
        otherReasonEditText?.visibility = View.GONE
    }

    private fun onSubmitReasonClicked() {
        val otherText = otherReasonEditText?.text
        // A non-blank clicked reason wins; otherwise the typed text is used.
        val reason = cancellationReason?.takeIf { it.isNotBlank() } ?: otherText

        if (isMandatory) {
            // A mandatory cancellation needs one of the listed reasons to be selected
            if (cancellationReason.isNullOrBlank()) {
                context.toast(context.getString(R.string.submit_valid_reason))
            } else {
                cancelRide?.invoke(reason.toString(), isTerminatingRide)
                dismiss()
            }
        } else {
            // If there is no reason and no text field, an empty string is sent.
            cancelRide?.invoke(reason?.toString() ?: "" , isTerminatingRide)
            dismiss()
        }

    }

    fun dismiss() {
        // Does nothing when no dialog was created or it is already hidden.
        alertDialog?.takeIf { it.isShowing }?.dismiss()
    }

    /**
     * Two constants share a persistence name: Custom and Other both store "Other".
     */
    enum class CancellationReason (val persistenceName: String){
        DriverWantsToCancel("driverWantsToCancel"), NotEnoughDetails("NotEnoughDetails"), PassengerDidNotAnswer("PassengerDidNotAnswer"),
        Custom("Other"),
        Other("Other");
        companion object{
            /**
             * Searches in declaration order, so "Other" returns Custom because it is listed before
             * Other; an unknown name returns null.
             */
            fun findByPersistenceName(name: String) : CancellationReason? {
                for (e in values()) {
                    if (e.persistenceName == name) return e
                }
                return null
            }
        }
    }
}
