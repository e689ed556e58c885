/*
 * Asks the user for a payment amount in a dialog and hands the parsed Double to a callback.
 * showPaymentPrompt inflates the view and builds the dialog, keeping both in fields that the
 * button's click handler reads later. Calling it again replaces those fields, so later clicks act
 * on the newest dialog.
 */
package com.garvovik.letsgo.car.driver.ui.dashboard

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.garvovik.letsgo.car.driver.R

class PaymentPromptDialog(
    private val context: Context,
    private val inflater: LayoutInflater
) {
    private var dialogView: View? = null
    private var alertDialog: AlertDialog? = null

    fun showPaymentPrompt(processPayment: (amount: Double) -> Unit, onFailedToGetAmount: () -> Unit) {
        val dialogBuilder = AlertDialog.Builder(context)
        dialogView = inflater.inflate(R.layout.payment_prompt_dialog, null)

        dialogBuilder.setView(dialogView)
        dialogBuilder.setCancelable(true)

        dialogView?.findViewById<Button>(R.id.paymentButton)?.setOnClickListener {
            onPaymentClicked(processPayment, onFailedToGetAmount)
        }

        alertDialog = dialogBuilder.create()
        alertDialog?.show()

    }

    /**
     * Reads the amount in the dialog at click time. Empty or non-numeric text, such as "12,5" or
     * "abc", becomes null and triggers onFailedToGetAmount, while "12.5" reaches processPayment as
     * 12.5.
     */
    private fun onPaymentClicked(processPayment: (amount: Double) -> Unit, onFailedToGetAmount: () -> Unit) {
        val amount = dialogView?.findViewById<EditText>(R.id.paymentAmountEditText)
            ?.text
            ?.toString()
            ?.toDoubleOrNull()

        if (amount == null) {
            onFailedToGetAmount()
            // Only dismisses the dialog while it is still showing. It is dismissed on both the
            // failure and success paths.
            alertDialog?.takeIf {
                it.isShowing
            }?.dismiss()
            return
        }

        processPayment(amount)
        alertDialog?.takeIf {
            it.isShowing
        }?.dismiss()
    }
}
