/*
 * Builds and shows a cancelable dialog that fills the claim_target_dialog layout with a target's
 * prize amount, ride count and prize message. The claim button calls the caller's onClaimPrize and
 * then dismisses. Other ways of closing the dialog never call onClaimPrize.
 */
package com.garvovik.letsgo.car.driver.ui.map.target

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.garvovik.letsgo.car.driver.R

class ClaimTargetDialog(private val context: Context, private val inflater: LayoutInflater) {
    private var dialogView: View? = null
    /**
     * Assigned by create() after the click listener is attached, so it is already set by the time
     * a tap can reach the handler.
     */
    private var alertDialog: AlertDialog? = null

    fun showClaimTargetDialog(prizeAmount: String, rideCount: Int, prizeMessage: String, onClaimPrize: () -> Unit) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        dialogView = inflater.inflate(R.layout.claim_target_dialog, null)

        val noOfRidesText = dialogView?.findViewById<TextView>(R.id.noOfRidesText)
        val prizeAmountText = dialogView?.findViewById<TextView>(R.id.prizeAmountText)
        val prizeMessageText = dialogView?.findViewById<TextView>(R.id.prizeMessage)

        prizeAmountText?.text = "$prizeAmount MRU"
        // rideCount is passed as a string argument to the target_rides format resource.
        noOfRidesText?.text = context.getString(R.string.target_rides, rideCount.toString())
        prizeMessageText?.text = prizeMessage
        builder.setView(dialogView)
        builder.setCancelable(true)

        val claimButton = dialogView?.findViewById<Button>(R.id.claimButton)

        // The callback runs before dismissal, so its work starts while the dialog is still
        // showing.
        claimButton?.setOnClickListener {
            onClaimPrize()
            alertDialog?.dismiss()
        }
        alertDialog = builder.create()
        alertDialog?.show()
    }
}
