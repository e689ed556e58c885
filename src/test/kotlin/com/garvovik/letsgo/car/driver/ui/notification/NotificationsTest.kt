/*
 * Robolectric tests of the notifications screen: the first page loads from the backend and lists
 * newest first, and a failed load shows an error text that loads again when tapped. The failure
 * comes from a second MockWebServer that holds one queued 500 and is set as the base URL. Setting
 * the base URL back before the tap shows that the retry reads persistence again.
 */
package com.garvovik.letsgo.car.driver.ui.notification

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.TestBackend
import com.garvovik.letsgo.car.driver.TestBackend.paths
import com.garvovik.letsgo.car.driver.commons.Global
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val server = TestBackend.start()
    /**
     * Has no responses until a test queues one and points the base URL at it.
     */
    private val failing = MockWebServer()

    @After
    fun stop() {
        server.stop()
        failing.shutdown()
    }

    private fun titles(list: RecyclerView) =
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.notificationTitleTextView).text.toString() }

    @Test
    fun notificationsListNewestFirst() {
        TestBackend.signIn(server)
        val screen = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.notificationsRecyclerView)
        TestBackend.waitFor("notifications") { list.childCount == 3 }
        assertEquals(listOf("Office hours", "New weekly target", "Welcome"), titles(list))
        // The list request asks for page 0 with a page size of 20, as a JSON body.
        assertEquals("""{"pageNo":0,"pageSize":20}""", server.received.last().body)
    }

    @Test
    fun failedLoadShowsTheErrorTextWhichRetries() {
        TestBackend.signIn(server)
        failing.enqueue(MockResponse().setResponseCode(500))
        Global.persistence.baseUrl = failing.url("/").toString()
        val screen = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        val error = screen.findViewById<TextView>(R.id.notificationErrorTextView)
        TestBackend.waitFor("error text") { error.visibility == View.VISIBLE }
        // Exactly one request failed, so the screen did not retry on its own before the tap.
        assertEquals(1, failing.requestCount)

        Global.persistence.baseUrl = server.baseUrl
        error.performClick()
        val list = screen.findViewById<RecyclerView>(R.id.notificationsRecyclerView)
        TestBackend.waitFor("notifications") { list.childCount == 3 }
        assertEquals(View.GONE, error.visibility)
        // The retry went to the restored server at the notifications path.
        assertEquals("/api/driver/v1/notifications/all", server.paths().last())
    }
}
