/*
 * Checks that the general-info screen shows the payment text the backend holds and titles its
 * action bar with the general_info string. It also checks that payment_meta/get is the last
 * request made. The text arrives from the server after setup, so the test waits for the view to be
 * filled before it compares.
 */
package com.garvovik.letsgo.car.driver.ui.dashboard.info

import android.widget.TextView
import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.TestBackend
import com.garvovik.letsgo.car.driver.TestBackend.paths
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaymentInfoTest {
    private val server = TestBackend.start()

    @After
    fun stop() = server.stop()

    @Test
    fun paymentInfoShowsTheServersText() {
        TestBackend.signIn(server)
        val info = Robolectric.buildActivity(PaymentInfoActivity::class.java).setup().get()
        val text = info.findViewById<TextView>(R.id.paymentInfoTextView)
        TestBackend.waitFor("payment info") { text.text.isNotEmpty() }
        assertEquals(server.state.paymentMeta, text.text.toString())
        assertEquals(info.getString(R.string.general_info), info.supportActionBar?.title)
        assertEquals("/api/driver/v1/payment_meta/get", server.paths().last())
    }
}
