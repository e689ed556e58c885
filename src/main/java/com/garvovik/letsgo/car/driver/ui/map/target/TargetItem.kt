/*
 * Binds one ride-target card: two stacked progress bars get the rides done and required, and text
 * views get the total, prize, countdown and target multiplier. setTargetInfo writes these values,
 * then registers a one-shot global layout listener, because the bar's pixel width is known only
 * after layout. That listener places the progress label over the filled end and calls
 * adjustProgressBarForDirection. In right-to-left layouts that method aligns one layer to the end
 * edge; otherwise it moves the oval and line markers of the inner drawable to the progress point.
 */
package com.garvovik.letsgo.car.driver.ui.map.target

import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ScaleDrawable
import android.text.format.DateUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.view.ViewCompat

import com.garvovik.letsgo.car.driver.DriverApp
import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.commons.makeVisible

class TargetItem(val v: View, val parentLayout: View) {
    private var totalRides: TextView = v.findViewById(R.id.text_rides_total)
    private var progressBar: ProgressBar = v.findViewById(R.id.progressBar)
    private var progressBarBackground: ProgressBar = v.findViewById(R.id.progressBar_background)
    private var prizeAmount: TextView = v.findViewById(R.id.prize_amount)
    private var countdown: TextView = v.findViewById(R.id.countdown_text)
    private var driverTargetsCount: TextView = v.findViewById(R.id.driver_targets_count)
    private var progressText: TextView = v.findViewById(R.id.progressText)
    private var currencyText: TextView = v.findViewById(R.id.currency_text)
    /**
     * Cast once at construction, so building the item throws if the bar's progress drawable is not
     * a LayerDrawable; all later layer lookups and bound changes go through this reference.
     */
    val layeredDrawable = progressBar.progressDrawable as LayerDrawable

    fun setTargetInfo(target: ExtendedDriverTargetDto) {
        currencyText.text = " MRU"
        progressBar.progress = target.driverTarget.ridesCount
        progressBarBackground.progress = target.driverTarget.ridesCount
        progressBar.max = target.target.noOfRides
        progressBarBackground.max = target.target.noOfRides
        totalRides.text = target.target.noOfRides.toString()
        // A null amount and a hidden amount both show "??"; otherwise 5.0 shows as 5 and 5.5 as
        // 5.5.
        prizeAmount.text = target.target.amount?.let {
            if (target.target.isAmountHidden) {
                "??"
            } else {
                it.toFormattedString()
            }
        } ?: "??"
        countdown.text = getCountDownString(target.target.endTime)
        // Null or 1 shows nothing, so only multiple targets show a count such as X3.
        driverTargetsCount.text = target.driverTargetsCount?.let {
            if (it == 1) "" else "X$it"
        } ?: ""
        progressText.text = progressBar.progress.toString()
        setProgressTextLocation()
    }

    private fun setProgressTextLocation() {
        progressBar.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Unregistering first makes each listener run once per setTargetInfo call.
                progressBar.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // With no progress yet, show a minimal mark of about 8dp
                if (progressBar.progress == 0) {
                    // Example: an 800px bar at density 2 gives max 800 / 16 = 50 and progress 1,
                    // so the filled part is 16px wide.
                    progressBar.max = (progressBar.width / convertDpToPx(8F))
                    progressBar.progress = 1
                }
                // Multiplying before dividing keeps integer precision: a 600px bar at 3 of 10
                // rides gives 1800 / 10 = 180px.
                val progressWidth: Int = (progressBar.width * progressBar.progress / (progressBar.max))
                val params = progressText.layoutParams as RelativeLayout.LayoutParams
                if (progressBar.progress != 0)
                    // The label's start margin sits 7dp before the progress end, e.g. 180 - 14 =
                    // 166px at density 2.
                    params.marginStart = (progressWidth - convertDpToPx(7F))
                progressText.layoutParams = params
                Log.e("progressWidth", "onGlobalLayout: progressText.width " + convertDpToPx(10F))
                progressText.makeVisible()
                adjustProgressBarForDirection(progressWidth)
            }
        })
    }

    /**
     * The result truncates toward zero, so 7dp at density 1.5 gives 10px, not 11.
     */
    fun convertDpToPx(dp: Float): Int {
        val scale = DriverApp.context.resources.displayMetrics.density
        return (dp * scale).toInt()
    }

    private fun getCountDownString(date: DateTimeDto): String {
        var result = DateUtils.getRelativeTimeSpanString(date.milliSeconds, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()
        // Only future times in English wording begin with "In "; that prefix is dropped and the
        // rest is put into the remaining string resource, while other results are shown as
        // returned.
        if (result.startsWith("In ")) {
            result = DriverApp.context.getString(R.string.remaining, result.removePrefix("In "))
        }
        return result
    }

    private fun Double.toFormattedString(): String {
        val intVal = toInt()
        return if (this % 1.0 == 0.0) {
            intVal.toString()
        } else toString()
    }

    fun adjustProgressBarForDirection(progressWidth: Int) {
        val direction = ViewCompat.getLayoutDirection(parentLayout)
        if (direction == ViewCompat.LAYOUT_DIRECTION_RTL) {
            setItemGravity(R.id.layer2, Gravity.END, progressBar.width, progressBar.height)
        } else {
            val drawable = layeredDrawable.getDrawable(0) as ScaleDrawable

            val innerLayeredDrawable = drawable.drawable as LayerDrawable

            val otherOval = innerLayeredDrawable.findDrawableByLayerId(R.id.progress_layer_oval)
            // The oval is 10dp wide, from 8dp before to 2dp after the progress point, and spans
            // 7dp to 17dp from the top.
            otherOval.setBounds(progressWidth - convertDpToPx(8F), convertDpToPx(7F), progressWidth + convertDpToPx(2F), convertDpToPx(7F) + convertDpToPx(10F))
            val otherLine = innerLayeredDrawable.findDrawableByLayerId(R.id.progress_layer_line)
            // The line is 1dp wide, running from 4dp to 3dp before the progress point, and 8dp
            // tall from the top.
            otherLine.setBounds(progressWidth - convertDpToPx(4F), 0, progressWidth - convertDpToPx(3F), convertDpToPx(8F))
        }
    }

    fun setItemGravity(layerId: Int, @Suppress("SameParameterValue") gravity: Int, width: Int, height: Int) {
        val index = getLayerIndex(layerId)
        if (index >= 0) layeredDrawable.getDrawable(index).setGravity(gravity, width, height)
    }

    /**
     * Returns -1 when no layer has the id, which makes setItemGravity do nothing.
     */
    private fun getLayerIndex(layerId: Int): Int = (0 until layeredDrawable.numberOfLayers).indexOfFirst { layeredDrawable.getId(it) == layerId }

    /**
     * Places the drawable at its intrinsic size inside a width by height box; any other gravity
     * leaves its bounds unchanged.
     */
    fun Drawable.setGravity(gravity: Int, width: Int, height: Int) = when (gravity) {
        Gravity.END -> setBounds(width - intrinsicWidth, 0, width, intrinsicHeight)
        Gravity.START, Gravity.TOP -> setBounds(0, 0, intrinsicWidth, intrinsicHeight)
        Gravity.BOTTOM -> setBounds(0, height - intrinsicHeight, intrinsicWidth, height)
        else -> Unit
    }

}
