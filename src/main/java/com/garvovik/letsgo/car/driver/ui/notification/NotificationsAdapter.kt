/*
 * Binds notification entries to rows showing a title, a body and a relative time. Rows are
 * inflated from one layout in onCreateViewHolder, and its ViewHolder looks up the three text views
 * once so rebinding reuses them. onBindViewHolder fills those views for a position. Replacing
 * entries does not refresh the list by itself, so the owner must call notifyDataSetChanged, as
 * NotificationsActivity does.
 */
package com.garvovik.letsgo.car.driver.ui.notification

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.network.dto.notifications.NotificationsDto

class NotificationsAdapter(
        val context: Context,
        var entries: List<NotificationsDto.NotificationDto>)
    : RecyclerView.Adapter<NotificationsAdapter.ViewHolder>() {


    override fun getItemCount(): Int {
        return entries.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val notificationDto = entries[position]
        holder.title.text = notificationDto.title
        holder.body.text = notificationDto.body
        // createdOn is in epoch milliseconds. With minute resolution, a value 300000 ms before now
        // reads as 5 minutes ago, and the text stays fixed until the row is rebound.
        val timeDiffString = DateUtils.getRelativeTimeSpanString(
                notificationDto.createdOn,
                System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS
        )

        holder.timestamp.text = timeDiffString
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val entryView = inflater.inflate(R.layout.notification_entry_layout, parent, false)
        return ViewHolder(entryView)
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var title: TextView = v.findViewById(R.id.notificationTitleTextView)
        var body: TextView = v.findViewById(R.id.notificationBodyTextView)
        var timestamp: TextView = v.findViewById(R.id.notificationTimestampTextView)
    }

}
