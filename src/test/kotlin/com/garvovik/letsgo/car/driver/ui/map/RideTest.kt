/*
 * Takes ride 101 from the stub server through its life on the map screen: accepting the offer,
 * each status step, payment, cancellation, termination and the ride panel's buttons. acceptRide
 * builds the screens in a fixed order: sign in, position, car type, map, location service, then
 * the new-request screen, whose accept opens the map on the ride. Helpers click views and idle the
 * main looper, then check view text, dialogs and the JSON or form bodies the server recorded. The
 * ride and driver getters read the server state afresh on each use.
 */
package com.garvovik.letsgo.car.driver.ui.map

import android.os.Looper
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.TestBackend
import com.garvovik.letsgo.car.driver.commons.dto.CarTypeDto
import com.garvovik.letsgo.car.driver.ui.map.persistence.DriverPersistenceManagerImp
import com.garvovik.letsgo.car.driver.ui.map.service.LocationUpdateService
import com.garvovik.letsgo.car.driver.ui.request.NewRequestActivity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.Ride
import stubs.server.State

@RunWith(RobolectricTestRunner::class)
class RideTest {
    private val server = TestBackend.start()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var map: MapsActivity
    private val ride get() = server.state.rides.first { it.id == 101L }
    private val driver get() = server.state.drivers.first { it.phone == TestBackend.DRIVER_1 }

    @After
    fun stop() = server.stop()

    /** Online with car type 1, the driver accepts ride 101 that the server offers; the map opens on it. */
    private fun acceptRide(change: Ride.() -> Unit = {}) {
        // change runs on the ride under the server lock before anything starts, so the offer
        // already carries it.
        synchronized(server) { ride.change() }
        TestBackend.signIn(server)
        TestBackend.phoneAt(app)
        DriverPersistenceManagerImp(app).currentCarType = CarTypeDto(1, "Economy", "")
        Robolectric.buildActivity(MapsActivity::class.java).setup()
        // The service is built from the intent the map recorded as started, so it runs with that
        // intent's extras.
        Robolectric.buildService(LocationUpdateService::class.java, locationServiceStarted()).create().startCommand(0, 1)
        // The new-request screen comes from the last recorded start of NewRequestActivity.
        // Accepting there starts MapsActivity again, and that instance becomes the screen under
        // test.
        Robolectric.buildActivity(NewRequestActivity::class.java, started(NewRequestActivity::class.java)).setup().get()
            .findViewById<Button>(R.id.newRequestAcceptButton).performClick()
        map = Robolectric.buildActivity(MapsActivity::class.java, started(MapsActivity::class.java)).setup().get()
    }

    private fun started(activity: Class<*>) = TestBackend.startedActivity(app, activity)

    private fun locationServiceStarted() = TestBackend.startedLocationService(app)

    private fun click(id: Int) {
        map.findViewById<View>(id).performClick()
        // Idling the main looper lets work posted by the click run before the next check.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun text(id: Int) = map.findViewById<TextView>(id).text.toString()

    private fun step() {
        click(R.id.button_primary)
        // While the status request is pending, the button reads the setting label; waiting until
        // that label changes waits for the server's answer.
        TestBackend.waitFor("next status") { text(R.id.button_primary) != map.getString(R.string.setting) }
    }

    private fun dialogMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    private fun dialogButton(id: Int) {
        ShadowDialog.getLatestDialog().findViewById<Button>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Walks the latest dialog's whole view tree, so views without ids can still be found.
     */
    private fun dialogViews(): Sequence<View> = ShadowDialog.getLatestDialog().window!!.decorView.let(::withChildren)

    /**
     * Depth-first order: each view comes before its children, which follow in child order.
     */
    private fun withChildren(view: View): Sequence<View> = sequenceOf(view) +
        ((view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { withChildren(group.getChildAt(it)) } } ?: emptySequence())

    /**
     * At the completed step, the primary button opens the payment dialog. The amount goes into its
     * first EditText, and button1 submits it.
     */
    private fun pay(amount: String) {
        click(R.id.button_primary)
        dialogViews().filterIsInstance<EditText>().first().setText(amount)
        dialogButton(android.R.id.button1)
    }

    private fun statusCalls() = server.received.filter { it.path == "/api/driver/v1/ride_status" }.map { it.body }

    /**
     * The stored ongoing ride becomes null once the ride is paid or cancelled.
     */
    private fun waitUntilCleared() = TestBackend.waitFor("ride cleared") { DriverPersistenceManagerImp(app).ongoingRide == null }

    @Test
    fun rideGoesThroughEachStatusWithItsButtonAndIsPaid() {
        acceptRide()
        // Each pair holds a status label and the button that leads to the next status. The loop
        // steps five times, leaving the last pair on screen.
        val steps = listOf(R.string.accepted to R.string.set_on_the_way, R.string.on_the_way to R.string.set_arrived_at_pickup,
            R.string.arrived_at_pickup to R.string.set_passenger_on_board, R.string.passenger_on_board to R.string.set_arrived_at_destination,
            R.string.arrived_at_destination to R.string.set_completed, R.string.completed to R.string.finish)
        steps.forEachIndexed { i, (status, button) ->
            assertEquals(map.getString(status), text(R.id.textDriverCurrentStatus))
            assertEquals(map.getString(button), text(R.id.button_primary))
            if (i < steps.size - 1) step()
        }
        // One status call is expected per step, as JSON holding ride_id and the new status.
        assertEquals(listOf("onTheWay", "arrivedAtPickup", "passengerOnBoard", "arrivedAtDestination", "completed").map { "{\"ride_id\":101,\"status\":\"$it\"}" },
            statusCalls())
        assertEquals(map.getString(R.string.thank_you_for_completing_ride), ShadowToast.getTextOfLatestToast())

        pay("250")
        waitUntilCleared()
        assertEquals("{\"ride_id\":101,\"payment\":250.0}", server.received.single { it.path == "/api/driver/v1/ride_complete" }.body)
        // 1500 - 25 = 1475, so the stub takes 25 from the balance for the 250 ride.
        assertEquals(1475.0, driver.balance, 0.0)
        assertTrue(ride.paid)
        assertEquals(View.INVISIBLE, map.findViewById<View>(R.id.button_primary).visibility)
        assertEquals(View.GONE, map.findViewById<View>(R.id.secondaryRideInfoLayout).visibility)
    }

    @Test
    fun pickupMoreThan35MinutesAheadIsTooEarly() {
        // The pickup is moved 120 minutes ahead, past the 35 minutes the test name allows. Going
        // on the way is then refused with a dialog, and no status call is sent.
        acceptRide { startsInMinutes = 120; time += 120 * State.MINUTE }
        click(R.id.button_primary)
        assertEquals(map.getString(R.string.time_early_for_ride), dialogMessage())
        assertEquals(map.getString(R.string.set_on_the_way), text(R.id.button_primary))
        assertTrue(statusCalls().isEmpty())
    }

    @Test
    fun paymentBelowThePriceOrOver50AboveIsRefusedAndChangeIsConfirmed() {
        acceptRide()
        repeat(5) { step() }
        // With a price of 250: 249 is under the price, 301 is more than 50 over it, and 280 is
        // accepted with 30 of change to confirm.
        pay("249")
        assertEquals(map.getString(R.string.payment_less_than_price), dialogMessage())
        pay("301")
        assertEquals(map.getString(R.string.amount_cannot_be_50_more, "MRU"), dialogMessage())
        pay("280")
        assertEquals("30 " + map.getString(R.string.will_be_deducted, "MRU"), dialogMessage())
        // Nothing is sent to ride_complete until the change is confirmed.
        assertTrue(server.received.none { it.path == "/api/driver/v1/ride_complete" })
        dialogButton(android.R.id.button1)
        waitUntilCleared()
        assertEquals("{\"ride_id\":101,\"payment\":280.0}", server.received.single { it.path == "/api/driver/v1/ride_complete" }.body)
        // 1500 - 25 - 30 = 1445: the usual 25 for the ride plus the 30 of change.
        assertEquals(1500.0 - 25 - 30, driver.balance, 0.0)
    }

    @Test
    fun outdatedStatusAnswerShowsTheLatestStatusWhereCancellingIsRefused() {
        acceptRide()
        // The server moves ahead to passengerOnBoard, so the onTheWay step is outdated. The app
        // must show the server's status and its next button.
        synchronized(server) { ride.status = "passengerOnBoard" }
        step()
        assertEquals(map.getString(R.string.outdated_ride_status_message), dialogMessage())
        assertEquals(map.getString(R.string.passenger_on_board), text(R.id.textDriverCurrentStatus))
        assertEquals(map.getString(R.string.set_arrived_at_destination), text(R.id.button_primary))

        // From passenger on board, cancelling is refused on the device with a toast, and no
        // cancellation call is sent.
        click(R.id.viewCancelRide)
        assertEquals(map.getString(R.string.ride_cannot_be_cancelled), ShadowToast.getTextOfLatestToast())
        assertTrue(server.received.none { it.path.startsWith("/api/driver/v1/cancellation") })
    }

    @Test
    fun cancellingOnTheWayChargesTheFeeAfterConfirmAndReason() {
        acceptRide()
        step()
        click(R.id.viewCancelRide)
        // The fee comes from the server, so the test waits for 20.0 to appear in the message
        // before comparing.
        TestBackend.waitFor("fee") { ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)?.text?.contains("20.0") == true }
        assertEquals(map.getString(R.string.confirm_cancelation_with_fees, "20.0", "MRU"), dialogMessage())
        dialogButton(android.R.id.button1)
        val reasons = ShadowDialog.getLatestDialog()
        reasons.findViewById<View>(R.id.driverWantsToCancelRadio).performClick()
        reasons.findViewById<View>(R.id.cancelRideButton).performClick()
        waitUntilCleared()
        // The reason is sent form-encoded, and the server records the ride as cancelled by the
        // driver.
        assertEquals("reason=driverWantsToCancel", server.received.single { it.path == "/api/driver/v1/cancel/101" }.body)
        assertEquals("cancelled" to "driver", ride.status to ride.cancelledBy)
        // 1500 - 20 = 1480, so the cancellation fee is taken.
        assertEquals(1480.0, driver.balance, 0.0)
        assertEquals(View.INVISIBLE, map.findViewById<View>(R.id.button_primary).visibility)
    }

    @Test
    fun terminatingAfterTheWaitAtPickupEndsTheRideWithTheChosenReason() {
        acceptRide()
        repeat(2) { step() }
        // Moves the arrival at pickup back by 300_000 ms, five minutes, so the wait has passed and
        // cancelling becomes terminating.
        synchronized(server) { ride.arrivedAtPickupAt -= 300_000 }
        click(R.id.viewCancelRide)
        TestBackend.waitFor("fee") { ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)?.text?.contains("50.0") == true }
        dialogButton(android.R.id.button1)
        val reasons = ShadowDialog.getLatestDialog()
        // The reason is picked by its text among the group's radio buttons.
        val group = reasons.findViewById<RadioGroup>(R.id.cancellationReasonsRadioGroup)
        (0 until group.childCount).map { group.getChildAt(it) as RadioButton }.first { it.text == "Passenger did not show up" }.performClick()
        val submit = reasons.findViewById<Button>(R.id.cancelRideButton)
        // After the wait, the submit button reads terminate_ride, and a second confirmation dialog
        // follows.
        assertEquals(map.getString(R.string.terminate_ride), submit.text)
        submit.performClick()
        assertEquals(map.getString(R.string.confirm_termination_details), dialogMessage())
        dialogButton(android.R.id.button1)
        waitUntilCleared()
        // The reason text is URL-encoded, with spaces as %20.
        assertEquals("reason=Passenger%20did%20not%20show%20up", server.received.single { it.path == "/api/driver/v1/cancellation/terminate/101" }.body)
        assertEquals("Passenger did not show up", ride.cancelReason)
        // Unlike a cancel, terminating leaves the 1500 balance untouched, even though the dialog
        // showed a 50.0 fee.
        assertEquals(1500.0, driver.balance, 0.0)
    }

    @Test
    fun ridePanelShowsTheRideAndDialsNavigatesAndMovesTheCamera() {
        acceptRide { notes = "Call me at +22222334455" }
        // Before the on-the-way step, the notes are withheld and calling the passenger is refused.
        assertEquals(listOf("Fatimetou Ahmed", "BK-101", "Avenue Gamal Abdel Nasser, Nouakchott", "Marché Capitale, Nouakchott", "MRU 250",
            map.getString(R.string.notes_not_available_before_on_the_way)),
            listOf(R.id.textPassengerName, R.id.textRideBookingKey, R.id.textPickupPointAddress, R.id.textDestPointAddress, R.id.textPrice, R.id.textNotes).map { text(it) })
        click(R.id.viewCallPassenger)
        assertEquals(map.getString(R.string.cannot_call_passenger), dialogMessage())

        var googleMap: GoogleMap? = null
        (map.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { googleMap = it }
        shadowOf(Looper.getMainLooper()).idle()
        // Reads the camera target afresh each time it is called.
        val camera = { googleMap!!.cameraPosition.target }
        click(R.id.buttonMapDest)
        assertEquals(LatLng(18.1012, -15.9496), camera())
        click(R.id.buttonMapPickup)
        assertEquals(LatLng(18.0861, -15.9785), camera())
        click(R.id.buttonMapCurrentLoc)
        assertEquals(LatLng(18.09, -15.97), camera())
        click(R.id.buttonMapPickToDest)
        // Pickup-to-destination centres the camera on the midpoint, for example latitude (18.0861
        // + 18.1012) / 2.
        assertEquals(LatLng((18.0861 + 18.1012) / 2, (-15.9785 - 15.9496) / 2), camera())
        click(R.id.buttonMapSatellite)
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, googleMap!!.mapType)

        // Once on the way, a dialog shows the notes with the phone number as a clickable span.
        step()
        // Only the span with a non-empty number is clicked; it dials the number as written,
        // including the plus.
        val shownNotes = dialogViews().filterIsInstance<TextView>().first { it.text.toString() == "Call me at +22222334455" }
        (shownNotes.text as Spanned).getSpans(0, shownNotes.text.length, DialogManager.ClickablePhoneSpan::class.java)
            .single { it.num.isNotEmpty() }.onClick(shownNotes)
        assertEquals("tel:+22222334455", shadowOf(map).nextStartedActivity.dataString)
        click(R.id.viewCallPassenger)
        // The call button dials the passenger number without the plus.
        assertEquals("tel:22222334455", shadowOf(map).nextStartedActivity.dataString)

        click(R.id.navigateToWaze)
        // button2 in the chooser dialog opens navigation through the waze scheme to the
        // destination.
        dialogButton(android.R.id.button2)
        assertEquals("waze://?ll=18.1012,-15.9496&navigate=yes", shadowOf(map).nextStartedActivity.dataString)

        click(R.id.viewRideInfo)
        // Advances 300 ms of looper time so the info panel can finish hiding.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
        assertEquals(View.GONE, map.findViewById<View>(R.id.rideInfo).visibility)
    }
}
