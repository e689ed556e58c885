/*
 * Tests the payment log screen and its balance-transfer dialog against the backend. open signs in,
 * builds the activity from an intent that carries a balance, and waits until rows are bound.
 * transferDialog looks up a recipient by phone, and transfer submits an amount and returns the
 * toast it produces. The tests cover reaching the log from the dashboard and a refused load. They
 * also cover a transfer that moves money between the two drivers and reloads the log, and
 * transfers refused at lookup, by limits and by balance.
 */
package com.garvovik.letsgo.car.driver.ui.dashboard.paymentlog

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.TestBackend
import com.garvovik.letsgo.car.driver.TestBackend.paths
import com.garvovik.letsgo.car.driver.commons.Global
import com.garvovik.letsgo.car.driver.ui.dashboard.DashboardActivity
import com.hbb20.CountryCodePicker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PaymentLogTest {
    private val server = TestBackend.start()
    /**
     * Read afresh from the backend on each access, in driver order: the first driver, then the
     * second.
     */
    private val balances get() = server.state.drivers.map { it.balance }

    @After
    fun stop() = server.stop()

    /**
     * By default the intent carries the balance extra the map screen sends. Callers coming from
     * the dashboard pass its started intent instead.
     */
    private fun open(intent: Intent = Intent(RuntimeEnvironment.getApplication(), PaymentLogActivity::class.java).putExtra("balance", "MRU 1500.00")): PaymentLogActivity {
        TestBackend.signIn(server)
        val log = Robolectric.buildActivity(PaymentLogActivity::class.java, intent).setup().get()
        TestBackend.waitFor("payment log") { rows(log).isNotEmpty() }
        return log
    }

    /** Operation, amount and booking of each row shown. */
    private fun rows(log: PaymentLogActivity): List<List<String>> {
        val list = log.findViewById<RecyclerView>(R.id.paymentLogRecyclerView)
        // Only children that are laid out are read, so rows reflects what is on screen rather than
        // the adapter's item count.
        return (0 until list.childCount).map { texts(list.getChildAt(it)).take(3) }
    }

    /**
     * Walks groups depth-first. Any leaf that is not a TextView fails the cast, so row layouts
     * must hold only text leaves.
     */
    private fun texts(view: View): List<String> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else listOf((view as TextView).text.toString())

    private fun PaymentLogActivity.transferDialog(number: String): Dialog {
        findViewById<TextView>(R.id.transferBalanceInPaymentInfo).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // The country code is set before the number, so 46987654 is looked up as 22246987654, the
        // second driver's phone.
        dialog.findViewById<CountryCodePicker>(R.id.countryCodePicker).setCountryForPhoneCode(222)
        dialog.findViewById<EditText>(R.id.recipientPhoneNumberEditText).setText(number)
        dialog.findViewById<Button>(R.id.getRecipientInfoButton).performClick()
        return dialog
    }

    private fun Dialog.transfer(amount: String): String {
        // Clearing toasts first lets waitFor catch this attempt's toast rather than one left from
        // an earlier step.
        ShadowToast.reset()
        findViewById<EditText>(R.id.balanceEditText).setText(amount)
        findViewById<Button>(R.id.transferBalanceButton).performClick()
        TestBackend.waitFor("transfer answer") { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    private fun Dialog.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun dashboardPaymentLogListsTheDriversPayments() {
        TestBackend.signIn(server)
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        TestBackend.waitFor("dashboard") { dashboard.findViewById<View>(R.id.dashboardProgressDialog).visibility == View.GONE }
        dashboard.findViewById<View>(R.id.driverPaymentsLog).performClick()
        val log = open(shadowOf(dashboard).nextStartedActivity)

        assertEquals("MRU1500.00", log.findViewById<TextView>(R.id.balance_in_payment_log).text.toString())
        // The admin row has no booking, so its third text is empty.
        val shown = listOf(listOf("Driver Commission", "-30.00", "BK-105"), listOf("Admin Changed Balance", "1000.00", ""))
        assertEquals(shown, rows(log))
        assertEquals("/api/driver/v1/payments_log", server.paths().last())

        val list = log.findViewById<RecyclerView>(R.id.paymentLogRecyclerView)
        // Row 0 alone is bound again in its own holder, as when it scrolls back into view.
        list.adapter!!.notifyItemChanged(0, "rebind")
        // isLayoutRequested turning false marks the end of the layout pass that rebinds the row.
        TestBackend.waitFor("rebound row") { !list.isLayoutRequested }
        assertEquals(shown, rows(log))
    }

    @Test
    fun aLoadTheServerRefusesEndsTheSpinnerWithAMessage() {
        TestBackend.signIn(server)
        // Swapping the token after sign-in makes the backend refuse payments_log, which drives the
        // error path.
        Global.persistence.accessToken = "unknown-to-the-server"
        val log = Robolectric.buildActivity(PaymentLogActivity::class.java).setup().get()
        TestBackend.waitFor("refusal") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Error loading payment log", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, log.findViewById<View>(R.id.loadingPaymentInfoDialog).visibility)
    }

    @Test
    fun transferMovesBalanceToTheDriverFoundByPhone() {
        val log = open()
        val dialog = log.transferDialog("46987654")
        TestBackend.waitFor("recipient") { dialog.visible(R.id.transferBalanceLayout) }
        assertEquals("Mariem Sow", dialog.findViewById<TextView>(R.id.recipientNameTextView).text.toString())

        dialog.findViewById<EditText>(R.id.balanceEditText).setText("300")
        dialog.findViewById<Button>(R.id.transferBalanceButton).performClick()
        TestBackend.waitFor("transfer") { dialog.visible(R.id.transferSuccessfulLayout) }
        // The sender goes from 1500 to 1200 (1500 - 300), and the recipient from 80 to 380 (80 +
        // 300).
        assertEquals(listOf(1200.0, 380.0), balances)
        // recipient_id 2 is the same id the second driver's dashboard shows.
        assertEquals("""{"balance_amount":300.0,"recipient_id":2}""", server.received.last().body)

        dialog.findViewById<Button>(R.id.dismissButton).performClick()
        // Dismissing the dialog reloads the log. The new transfer makes three rows and is listed
        // first, as a debit of -300.00.
        TestBackend.waitFor("reloaded log") { rows(log).size == 3 }
        assertEquals(listOf("Balance Transfer", "-300.00", ""), rows(log).first())
    }

    @Test
    fun refusedTransfersLeaveBothBalancesAlone() {
        val log = open()
        // 36999999 matches no driver, so the lookup is refused and the dialog stays on its
        // phone-entry layout.
        val dialog = log.transferDialog("36999999")
        TestBackend.waitFor("lookup") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(log.getString(R.string.recipient_not_found), ShadowToast.getTextOfLatestToast())
        assertEquals(true, dialog.visible(R.id.checkDriverLayout))

        dialog.findViewById<EditText>(R.id.recipientPhoneNumberEditText).setText("46987654")
        dialog.findViewById<Button>(R.id.getRecipientInfoButton).performClick()
        TestBackend.waitFor("recipient") { dialog.visible(R.id.transferBalanceLayout) }
        // The attempts run against limits of 50 and 5000 and a balance of 1500. 10 is under the
        // minimum, 5001 is over the maximum, and 1501 is within the limits but above the balance.
        assertEquals(log.getString(R.string.min_transfer, "50.0 MRU"), dialog.transfer("10"))
        assertEquals(log.getString(R.string.max_transfer, "5000.0 MRU"), dialog.transfer("5001"))
        assertEquals(log.getString(R.string.insufficient_balance), dialog.transfer("1501"))
        // Both balances are still as seeded, so none of the refused attempts moved money.
        assertEquals(listOf(1500.0, 80.0), balances)
    }
}
