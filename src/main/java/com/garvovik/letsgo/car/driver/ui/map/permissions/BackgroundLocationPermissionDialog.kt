/*
 * Shows a dialog asking the user to turn on background location and reports the choice through one
 * of two callbacks. showDialog stores both callbacks in fields, inflates the layout, wires its two
 * buttons and shows the dialog. Each button runs its stored callback and then closes the dialog
 * through dismiss. A later showDialog call replaces the callbacks of the earlier one.
 */
package com.garvovik.letsgo.car.driver.ui.map.permissions

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.garvovik.letsgo.car.driver.R

class BackgroundLocationPermissionDialog(private val context: Context, private val layoutInflater: LayoutInflater) {
    private var alertDialog: AlertDialog? = null
    private var dialogView: View? = null
    private var onGranted: ( () -> Unit)? = null
    private var onNotGranted: (() -> Unit)? = null

    fun showDialog(onNotGranted: () -> Unit, onGranted: () -> Unit) {
        this.onGranted = onGranted
        this.onNotGranted = onNotGranted

        val builder: AlertDialog.Builder = AlertDialog.Builder(context)

        // The inflater comes from the builder's context, which carries the dialog theme.
        val inflater = builder.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        dialogView = inflater.inflate(R.layout.request_location_in_background_dialog, null)
        builder.setView(dialogView)
        // Back presses and outside taps cannot close the dialog, so only the two buttons or an
        // explicit dismiss() end it.
        builder.setCancelable(false)

        dialogView?.let {
            it.findViewById<Button>(R.id.turnOnBackgroundLocationButton).setOnClickListener {
                onTurnOnClicked()
            }
        }
        dialogView?.let {
            it.findViewById<Button>(R.id.cancelBackgroundLocationButton).setOnClickListener {
                onDismissClicked()
            }
        }

        alertDialog = builder.create()
        alertDialog?.show()
    }

    private fun onTurnOnClicked() {
        onGranted?.invoke()
        // The callback runs while the dialog is still showing, and the dialog is closed
        // afterwards.
        dismiss()
    }

    private fun onDismissClicked() {
        onNotGranted?.invoke()
        dismiss()
    }

    fun dismiss() {
        // Does nothing when no dialog was created or it is already hidden, so repeated calls are
        // harmless.
        alertDialog?.takeIf { it.isShowing }?.dismiss()
    }
}
