/*
 * Turns connectivity broadcasts into StatusChangedEvent posts on the default EventBus so
 * subscribers learn of online, offline and connecting changes. Only the CONNECTED, DISCONNECTED
 * and CONNECTING detailed states post an event. Any other state, or a broadcast without network
 * info, posts nothing.
 */
package com.garvovik.letsgo.car.driver.ui.map

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.garvovik.letsgo.car.driver.fcm.ridecancel.StatusChangedEvent
import org.greenrobot.eventbus.EventBus

class NetworkReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION) {
            // The extra may be absent, so the checks below use a safe call. A null value matches
            // none of the branches.
            val networkInfo = intent.getParcelableExtra<NetworkInfo?>(ConnectivityManager.EXTRA_NETWORK_INFO)
            if (networkInfo?.detailedState === NetworkInfo.DetailedState.CONNECTED) {
                EventBus.getDefault().post(StatusChangedEvent(StatusChangedEvent.ONLINE))
            }
            else if(networkInfo?.detailedState === NetworkInfo.DetailedState.DISCONNECTED){
                EventBus.getDefault().post(StatusChangedEvent(StatusChangedEvent.OFFLINE))
            }
            else if(networkInfo?.detailedState === NetworkInfo.DetailedState.CONNECTING){
                EventBus.getDefault().post(StatusChangedEvent(StatusChangedEvent.CONNECTING))
            }
        }
    }
}
