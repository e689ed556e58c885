/*
 * Shows a blocking outdated-app notice in the given activity when the VersionCodeView callback
 * fires. The user can open the app's store listing, or dismiss the notice only when permissive
 * mode is on.
 */
package com.garvovik.letsgo.car.driver.ui.login.outdated

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.commons.update.VersionCodeView

class OutdatedAppView(val view: AppCompatActivity) : VersionCodeView {
    override fun showAppIsOutdated(isPermissive: Boolean) {
        view.findViewById<LinearLayout>(R.id.driverCompletedDialog).visibility = View.VISIBLE
        view.findViewById<CardView>(R.id.outdatedAppCardView).visibility = View.VISIBLE
        // Consuming every touch on the card keeps taps from reaching the views underneath while
        // the notice is shown.
        view.findViewById<CardView>(R.id.outdatedAppCardView).setOnTouchListener { _, _ -> true }

        // When isPermissive is false the skip link is GONE, so the update button is the only way
        // forward.
        view.findViewById<TextView>(R.id.skipUpdateTextView).visibility = if (isPermissive) View.VISIBLE else View.GONE

        view.findViewById<Button>(R.id.updateAppButton).setOnClickListener {
            openPlayStore()
        }

        // Skipping reverses the two visibility changes made above and hides both the dialog
        // container and the card.
        view.findViewById<TextView>(R.id.skipUpdateTextView).setOnClickListener {
            view.findViewById<LinearLayout>(R.id.driverCompletedDialog).visibility = View.GONE
            view.findViewById<CardView>(R.id.outdatedAppCardView).visibility = View.GONE
        }
    }

    private fun openPlayStore() {
        val appPackageName = view.packageName
        try {
            // The market: scheme opens the listing in an installed store app. If no activity
            // handles it, ActivityNotFoundException sends control to the https listing page
            // instead.
            view.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
        } catch (anfe: ActivityNotFoundException) {
            view.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
        }

    }
}
