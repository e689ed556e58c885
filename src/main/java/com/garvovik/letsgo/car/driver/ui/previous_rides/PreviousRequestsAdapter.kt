/*
 * Shows a list of ride records as rows with the pickup address, a relative time, a price and a
 * coloured status badge. Tapping a row opens SelectedRequestActivity and passes the whole ride as
 * JSON under the key "ride". The list is held by reference in ridesList and is swapped by
 * updateDataSet, which does not redraw anything, so the owner must notify the adapter afterwards.
 */
package com.garvovik.letsgo.car.driver.ui.previous_rides

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.anko.AnkoInternals

class PreviousRequestsAdapter(val context: Context, var ridesList: ArrayList<RidesListResponse.RidesListDto>)
    : RecyclerView.Adapter<PreviousRequestsAdapter.ViewHolder>() {

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var pickup: TextView
        var date: TextView
        var price: TextView
        var status: ImageView
        var linearLayout: LinearLayout


        init {
            pickup = v.findViewById(R.id.entry_from)
            date = v.findViewById(R.id.entry_date)
            price = v.findViewById(R.id.entry_price)
            status = v.findViewById(R.id.entry_status)
            linearLayout = itemView.findViewById(R.id.history_card_view)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PreviousRequestsAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.history_entry_layout, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: PreviousRequestsAdapter.ViewHolder, position: Int) {
        val dto = ridesList[position]

        // A null price shows the metered_ride string. Otherwise the currency name and the price
        // are joined by one space.
        holder.price.text = dto.price?.let {
            "${dto.currencyName} ${dto.price}"
        } ?: context.getString(R.string.metered_ride)

        // Minute resolution means a ride from 90 minutes ago falls in the hour range and shows as
        // "1 hour ago" in English.
        holder.date.text = DateUtils.getRelativeTimeSpanString(dto.time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)

        // Only accepted and completed get green, and every other status gets red.
        when (dto.status) {
            RidesListResponse.RequestStatus.accepted -> setStatusColor(holder, R.color.green_500)
            RidesListResponse.RequestStatus.completed -> setStatusColor(holder, R.color.green_500)
            else -> setStatusColor(holder, R.color.red_500)
        }

        // Newlines are replaced by spaces, so a multi-line address stays on one line of text.
        holder.pickup.text = dto.pickupAddress.replace("\n", " ")
        holder.linearLayout.setOnClickListener {
            // The DTO is serialized at tap time, so it reflects whatever is in the list when the
            // row is clicked.
            AnkoInternals.internalStartActivity(context, SelectedRequestActivity::class.java, arrayOf("ride" to Gson().toJson(dto)))
        }
    }

    /**
     * The row's own copy of the background is recoloured in place. Backgrounds other than these
     * three drawable types keep their current colour.
     */
    private fun setStatusColor(holder: ViewHolder, color: Int) {
        // Without mutate(), recolouring one row could change other rows whose badges share the
        // same drawable state.
        val background = holder.status.background.mutate()
        if (background is ShapeDrawable) {
            (background).paint.color = ContextCompat.getColor(context, color)
        } else if (background is GradientDrawable) {
            background.setColor(ContextCompat.getColor(context, color))
        } else if (background is ColorDrawable) {
            background.color = ContextCompat.getColor(context, color)
        }
    }

    override fun getItemCount(): Int {
        return ridesList.size
    }

    /**
     * The given list is used directly and is neither copied nor merged, so later changes to it by
     * the caller appear on the next bind.
     */
    fun updateDataSet(historyEntries: ArrayList<RidesListResponse.RidesListDto>) {
        this.ridesList = historyEntries
    }
}
