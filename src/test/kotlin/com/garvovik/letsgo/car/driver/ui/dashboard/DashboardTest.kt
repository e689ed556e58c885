/*
 * Exercises the driver dashboard against a backend started with a partner payment service. open
 * signs a driver in, builds the activity and waits for its progress view to hide, so the asserts
 * read loaded data. topUp opens the payment dialog and submits an amount. One test checks the
 * second driver's figures, identity and low-balance warning. The other checks ride counts, the
 * rejection of a non-numeric top-up, and how a valid top-up is handed to the partner's payment
 * page in a web view.
 */
package com.garvovik.letsgo.car.driver.ui.dashboard

import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.TestBackend
import com.garvovik.letsgo.car.driver.TestBackend.paths
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    private val server = TestBackend.start(withPartner = true)

    @After
    fun stop() = server.stop()

    private fun open(phone: String): DashboardActivity {
        TestBackend.signIn(server, phone)
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        // The progress view turning GONE is the signal used here that dashboard_info has been
        // answered and bound.
        TestBackend.waitFor("dashboard") { dashboard.findViewById<View>(R.id.dashboardProgressDialog).visibility == View.GONE }
        return dashboard
    }

    private fun DashboardActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun DashboardActivity.topUp(amount: String) {
        findViewById<Button>(R.id.payButton).performClick()
        // The latest dialog is read at once after the click, so the button handler must show the
        // payment dialog synchronously.
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.paymentAmountEditText).setText(amount)
        dialog.findViewById<Button>(R.id.paymentButton).performClick()
    }

    @Test
    fun dashboardShowsFiguresIdentityAndLowBalanceNotice() {
        val dashboard = open(TestBackend.DRIVER_2)

        assertEquals(listOf("Mariem Sow", "22246987654", "mariem.sow@drivers.example", "ID: 2"),
            listOf(R.id.driverName, R.id.driverPhone, R.id.driverEmail, R.id.driverId).map { dashboard.text(it) })
        assertEquals(listOf("MRU80.00", "100.0", "Hyundai", "Elantra", "5678 BB 00", "0"),
            listOf(R.id.driverBalance, R.id.minimumActiveBalance, R.id.carType, R.id.carModel, R.id.carPlate, R.id.totalRides)
                .map { dashboard.text(it) })
        // A balance of 80.00 against a minimum of 100.0 is the low-balance case, and it is
        // expected to raise both the alarm view and the warning dialog.
        assertEquals(View.VISIBLE, dashboard.findViewById<View>(R.id.low_balance_alarm).visibility)
        assertEquals(dashboard.getString(R.string.low_balance_message),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        assertTrue("/api/driver/v1/dashboard_info" in server.paths())
    }

    @Test
    fun completedRidesThenTopUpRefusesAnInvalidAmountThenOpensThePartnersPaymentPage() {
        val dashboard = open(TestBackend.DRIVER_1)
        assertEquals(listOf("3", "1"), listOf(R.id.totalRides, R.id.completedRides).map { dashboard.text(it) })

        dashboard.topUp("abc")
        assertEquals(dashboard.getString(R.string.invalid_payment_amount), ShadowToast.getTextOfLatestToast())
        // peekNextStartedActivity leaves the queue untouched, and null proves the invalid amount
        // started nothing.
        assertNull(shadowOf(dashboard).peekNextStartedActivity())

        dashboard.topUp("200")
        TestBackend.waitFor("payment page") { shadowOf(dashboard).peekNextStartedActivity() != null }
        val intent = shadowOf(dashboard).nextStartedActivity
        val url = intent.getStringExtra("url")!!
        // The page URL must carry the driver's name percent-encoded, with the space as %20, and
        // the licence number as query parameters.
        assertTrue(url, url.startsWith("https://payments.partner.example/pay/") && "driver=Amadou%20Ba&license=LIC-0001" in url)
        // Only the partner request is recorded with a full https URL as its path, so single()
        // picks it out from the app's own API calls.
        val partnerCall = server.received.single { it.path.startsWith("https://") }
        assertEquals("https://payments.partner.example/driverPay", partnerCall.path)
        assertTrue(partnerCall.body, "\"driverName\":\"Amadou Ba\",\"balance\":200.0" in partnerCall.body)

        val page = Robolectric.buildActivity(PaymentWebActivity::class.java, intent).setup().get()
        assertEquals(url, shadowOf(page.findViewById<WebView>(R.id.paymentWebView)).lastLoadedUrl)
    }
}
