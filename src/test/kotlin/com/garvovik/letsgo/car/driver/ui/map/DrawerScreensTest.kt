/*
 * Checks that each navigation drawer entry on the map screen opens the expected activity. It also
 * checks that tapping the balance in the drawer header opens the payment log with that balance.
 * Previous and incoming requests share one activity, told apart by the show_previous_requests
 * extra.
 */
package com.garvovik.letsgo.car.driver.ui.map

import android.widget.TextView
import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.TestBackend
import com.garvovik.letsgo.car.driver.ui.about.AboutActivity
import com.garvovik.letsgo.car.driver.ui.dashboard.DashboardActivity
import com.garvovik.letsgo.car.driver.ui.dashboard.info.PaymentInfoActivity
import com.garvovik.letsgo.car.driver.ui.dashboard.paymentlog.PaymentLogActivity
import com.garvovik.letsgo.car.driver.ui.notification.NotificationsActivity
import com.garvovik.letsgo.car.driver.ui.previous_rides.PreviousRidesActivity
import com.google.android.material.navigation.NavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DrawerScreensTest {
    private val server = TestBackend.start()

    @After
    fun stop() = server.stop()

    @Test
    fun drawerItemsAndBalanceHeaderOpenTheirScreens() {
        TestBackend.signIn(server)
        val map = Robolectric.buildActivity(MapsActivity::class.java).setup().get()
        val nav = map.findViewById<NavigationView>(R.id.nav_view)
        val balance = nav.getHeaderView(0).findViewById<TextView>(R.id.textBalance)
        // Waiting for the header text ensures the balance is loaded before anything is clicked.
        TestBackend.waitFor("balance") { balance.text.toString() == "MRU 1500.00" }
        // Drains the intents started during setup, so each nextStartedActivity below belongs to
        // the click just made.
        while (shadowOf(map).nextStartedActivity != null) Unit

        val opened = listOf(R.id.nav_dashboard, R.id.nav_general_info, R.id.nav_previous_requests, R.id.nav_incoming_requests,
            R.id.menu_notifications, R.id.nav_about).map {
            nav.menu.performIdentifierAction(it, 0)
            // Pairs the class name with the extra, and entries that do not set the extra give
            // null.
            shadowOf(map).nextStartedActivity.let { i -> i.component!!.className to i.extras?.get("show_previous_requests") }
        }
        balance.performClick()
        val log = shadowOf(map).nextStartedActivity

        assertEquals(listOf(DashboardActivity::class.java.name to null, PaymentInfoActivity::class.java.name to null,
            PreviousRidesActivity::class.java.name to true, PreviousRidesActivity::class.java.name to false,
            NotificationsActivity::class.java.name to null, AboutActivity::class.java.name to null), opened)
        assertEquals(PaymentLogActivity::class.java.name, log.component!!.className)
        // The extra is the header's text as shown, including its space.
        assertEquals("MRU 1500.00", log.getCharSequenceExtra("balance").toString())
    }
}
