/*
 * Builds and shows a cancelable dialog that announces a new target. It shows the required rides
 * with a relative deadline, the prize, the caller's message and the absolute end time. The done
 * button only dismisses the dialog. onConfirm is tied to dismissal, so it runs whichever way the
 * dialog closes: the button, back, or a touch outside.
 */
package com.garvovik.letsgo.car.driver.ui.map.target

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.garvovik.letsgo.car.driver.R

import java.util.Date

class NewTargetDialog(private val context: Context, private val inflater: LayoutInflater) {
    private var dialogView: View? = null
    private var alertDialog: AlertDialog? = null

    fun showNewTargetDialog(target: TargetDto, newTargetMessage: String, onConfirm: () -> Unit) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        dialogView = inflater.inflate(R.layout.new_target_dialog, null)

        val noOfRidesText = dialogView?.findViewById<TextView>(R.id.noOfRidesText)
        val prizeAmountText = dialogView?.findViewById<TextView>(R.id.prizeAmountText)
        val newTargetMessageText = dialogView?.findViewById<TextView>(R.id.newTargetMessage)
        val endTimeText = dialogView?.findViewById<TextView>(R.id.endTimeText)

        // The prize shows as "??" when the amount is null or flagged as hidden, and the MRU suffix
        // is added in every case, so a hidden amount reads "?? MRU".
        var prizeAmount = "??"
        if (target.amount != null && !target.isAmountHidden )
            prizeAmount = target.amount.toString()
        prizeAmount += " MRU"
        // Relative span from now to the end time, with minutes as the smallest unit: an end 30
        // minutes ahead gives a phrase like "in 30 minutes", and a passed one gives "30 minutes
        // ago".
        val prettyTime = DateUtils.getRelativeTimeSpanString(target.endTime.milliSeconds, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()
        // The absolute end time, formatted for the device locale, is shown next to the relative
        // phrase.
        val endTime = Date(target.endTime.milliSeconds).toLocaleString()
        val targetText = context.getString(R.string.target, target.noOfRides.toString(), prettyTime)
        prizeAmountText?.text = prizeAmount
        noOfRidesText?.text = targetText
        newTargetMessageText?.text = newTargetMessage
        endTimeText?.text = endTime
        builder.setView(dialogView)
        builder.setCancelable(true)

        val doneButton = dialogView?.findViewById<Button>(R.id.doneButton)
        doneButton?.setOnClickListener {
            alertDialog?.dismiss()
        }
        alertDialog = builder.create()
        // The listener is set on the dialog that show() displays, so each closing of this dialog
        // calls onConfirm once.
        alertDialog?.setOnDismissListener {
            onConfirm()
        }
        alertDialog?.show()
    }

}
