/*
 * Robolectric tests of the rides list and a ride's detail screen. openFirstRide opens the list as
 * past or current, checks each row's pickup and status dot against the expected lists and the
 * get_previous body sent, then taps the first row and builds SelectedRequestActivity from the
 * recorded start. The past-ride test checks the details and that the continue button is gone. The
 * current-ride test continues the ride and checks it is stored as ongoing and shown on the map.
 */
package com.garvovik.letsgo.car.driver.ui.previous_rides

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.TestBackend
import com.garvovik.letsgo.car.driver.TestBackend.paths
import com.garvovik.letsgo.car.driver.commons.dto.CarTypeDto
import com.garvovik.letsgo.car.driver.ui.map.MapsActivity
import com.garvovik.letsgo.car.driver.ui.map.persistence.DriverPersistenceManagerImp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RidesListTest {
    private val server = TestBackend.start()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.stop()

    /**
     * Opens the list as the drawer does, resumed twice while the server holds its answer, checks
     * its rows' pickups and status dots and that no loading dialog stays up, and opens the first row.
     */
    private fun openFirstRide(previous: Boolean, pickups: List<String>, dots: List<Int>): SelectedRequestActivity {
        TestBackend.signIn(server)
        val intent = Intent(app, PreviousRidesActivity::class.java).putExtra("show_previous_requests", previous)
        // The lock is held while the activity is built, paused and resumed, so the backend's
        // answer, which the doc comment says waits on this lock, cannot arrive until every resume
        // is done.
        val rides = synchronized(server) { Robolectric.buildActivity(PreviousRidesActivity::class.java, intent).setup().pause().resume().get() }
        val list = rides.findViewById<RecyclerView>(R.id.previous_requests_rec_view)
        // Only dialogs still showing count, so dialogs already dismissed but still listed do not
        // block the wait.
        TestBackend.waitFor("rides") { list.childCount > 0 && ShadowDialog.getShownDialogs().none { it.isShowing } }
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        assertEquals(pickups, rows.map { it.findViewById<TextView>(R.id.entry_from).text.toString() })
        // Each dot is a GradientDrawable, and its fill colour is compared with the resolved
        // resource colour.
        assertEquals(dots.map { ContextCompat.getColor(app, it) },
            rows.map { (it.findViewById<View>(R.id.entry_status).background as GradientDrawable).color!!.defaultColor })
        // The list request sends get_previous with the same value as the intent extra.
        assertEquals("get_previous=$previous", server.received.last { it.path == "/api/driver/v1/rides_list" }.body)

        list.getChildAt(0).performClick()
        // Robolectric does not launch the started activity, so the detail screen is built from the
        // recorded intent.
        return Robolectric.buildActivity(SelectedRequestActivity::class.java, shadowOf(rides).nextStartedActivity).setup().get()
    }

    private fun SelectedRequestActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun pastRideShowsItsDetailsWithoutContinuing() {
        val ride = openFirstRide(true, listOf("Stade Olympique, Nouakchott", "Mosquée Saudi, Nouakchott"), listOf(R.color.green_500, R.color.red_500))

        assertEquals(listOf("Aïcha Sy", "BK-105", "300 MRU", "Completed"),
            listOf(R.id.passengerName, R.id.bookingKey, R.id.ridePrice, R.id.rideStatus).map { ride.text(it) })
        // The Completed status text uses the same green as its dot in the list.
        assertEquals(ContextCompat.getColor(ride, R.color.green_500), ride.findViewById<TextView>(R.id.rideStatus).currentTextColor)
        // Past rides offer no continue button.
        assertEquals(View.GONE, ride.findViewById<View>(R.id.continueRide).visibility)
    }

    @Test
    fun waitingRideContinuesOnTheMap() {
        // Stored before the list opens, so the map opened at the end has a current car type.
        DriverPersistenceManagerImp(app).currentCarType = CarTypeDto(1, "Economy", "اقتصادية")
        val ride = openFirstRide(false, listOf("Université de Nouakchott"), listOf(R.color.green_500))
        // The waiting ride's status text is light blue, while its dot in the list was green.
        assertEquals(ContextCompat.getColor(ride, R.color.light_blue_500), ride.findViewById<TextView>(R.id.rideStatus).currentTextColor)

        ride.findViewById<Button>(R.id.continueRide).performClick()
        val intent = shadowOf(ride).nextStartedActivity
        assertEquals(MapsActivity::class.java.name, intent.component!!.className)
        // Continuing stores ride 104 as the ongoing ride before the map is built.
        assertEquals(104L, DriverPersistenceManagerImp(app).ongoingRide!!.id)

        val map = Robolectric.buildActivity(MapsActivity::class.java, intent).setup().get()
        assertEquals("Oumar Kane", map.findViewById<TextView>(R.id.textPassengerName).text.toString())
        // The map reads the continued ride from storage, shows its passenger and shows the ride
        // info panel.
        assertEquals(View.VISIBLE, map.findViewById<View>(R.id.secondaryRideInfoLayout).visibility)
    }
}
