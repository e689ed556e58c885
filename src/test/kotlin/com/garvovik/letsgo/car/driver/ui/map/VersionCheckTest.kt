/*
 * Robolectric tests of the outdated-app card, which the map shows after asking the backend for the
 * version with version_code=1. openMapWithVersions sets the server's latest and minimum supported
 * codes before signing in and opening the map, so the check sees them. A latest above 1 shows the
 * card; a minimum above 1 also hides the skip link, leaving only the store button.
 */
package com.garvovik.letsgo.car.driver.ui.map

import android.content.Intent
import android.view.View
import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.TestBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VersionCheckTest {
    private val server = TestBackend.start()

    @After
    fun stop() = server.stop()

    private fun openMapWithVersions(latest: Int, minSupported: Int): MapsActivity {
        // Both codes are written in one block synchronized on the server object, so code that
        // locks the same object sees them change together.
        synchronized(server) { server.state.version.apply { this.latest = latest; this.minSupported = minSupported } }
        TestBackend.signIn(server)
        val map = Robolectric.buildActivity(MapsActivity::class.java).setup().get()
        TestBackend.waitFor("outdated card") { map.findViewById<View>(R.id.outdatedAppCardView).visibility == View.VISIBLE }
        assertTrue(server.received.any { it.path == "/api/public/driver/v1/version?version_code=1" })
        return map
    }

    @Test
    fun olderVersionMayBeSkipped() {
        val map = openMapWithVersions(latest = 2, minSupported = 1)
        val skip = map.findViewById<View>(R.id.skipUpdateTextView)
        assertEquals(View.VISIBLE, skip.visibility)
        skip.performClick()
        // Skipping hides the card, and the completed-ride dialog view stays hidden as well.
        assertEquals(View.GONE, map.findViewById<View>(R.id.outdatedAppCardView).visibility)
        assertEquals(View.GONE, map.findViewById<View>(R.id.driverCompletedDialog).visibility)
    }

    @Test
    fun unsupportedVersionMustUpdate() {
        val map = openMapWithVersions(latest = 2, minSupported = 2)
        assertEquals(View.GONE, map.findViewById<View>(R.id.skipUpdateTextView).visibility)
        map.findViewById<View>(R.id.updateAppButton).performClick()
        val store = shadowOf(map).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=${map.packageName}", store.dataString)
    }
}
