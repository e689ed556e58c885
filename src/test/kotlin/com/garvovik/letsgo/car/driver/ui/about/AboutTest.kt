/*
 * Drives the about screen under Robolectric. Each contact control must fire its matching implicit
 * intent, and the version line must repeat the installed package's versionName. A second test
 * presses the toolbar's navigation button and expects the activity to finish.
 */
package com.garvovik.letsgo.car.driver.ui.about

import android.content.Intent
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.garvovik.letsgo.car.driver.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutTest {
    @Test
    fun aboutOpensLinksEmailAndDialerAndShowsTheVersion() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // nextStartedActivity is read right after each click and removes that intent from the
        // queue, so the list holds one intent per control, in click order.
        val opened = listOf(R.id.imageFacebookIcon, R.id.actionSnapchat, R.id.callSupport, R.id.websiteView).map {
            about.findViewById<android.view.View>(it).performClick()
            shadowOf(about).nextStartedActivity
        }

        assertEquals(
            listOf(Intent.ACTION_VIEW to "https://facebook.example/driverpage/", Intent.ACTION_VIEW to "https://snapchat.example/add/driverpage",
                Intent.ACTION_DIAL to "tel:55501234", Intent.ACTION_SENDTO to "mailto:"),
            opened.map { it.action to it.dataString }
        )
        assertEquals(" support@driverapp.example", opened.last().getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        val version = about.packageManager.getPackageInfo(about.packageName, 0).versionName
        assertEquals("Car Driver v$version", about.findViewById<TextView>(R.id.appVersion).text.toString())
    }

    @Test
    fun theUpArrowClosesTheScreen() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val toolbar = about.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single().performClick()

        assertTrue(about.isFinishing)
    }
}
