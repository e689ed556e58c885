/*
 * Shows the About screen: a toolbar whose navigation button closes the screen, contact and social
 * links that hand off to other apps, and the installed app version. Click handlers are attached in
 * onCreate after setContentView, because each view lookup needs the inflated layout.
 */
package com.garvovik.letsgo.car.driver.ui.about

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.anko.browse
import com.garvovik.letsgo.car.driver.anko.email
import io.github.inflationx.viewpump.ViewPumpContextWrapper

class AboutActivity : AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        setupToolbar()

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT


        findViewById<RelativeLayout>(R.id.websiteView).setOnClickListener { email(" support@driverapp.example") }

        findViewById<ImageView>(R.id.imageFacebookIcon).setOnClickListener {
            browse(
                "https://facebook.example/driverpage/"
            )
        }

        findViewById<ImageView>(R.id.actionSnapchat).setOnClickListener {
            browse(
                "https://snapchat.example/add/driverpage"
            )
        }


        findViewById<TextView>(R.id.callSupport).setOnClickListener {

            // ACTION_DIAL only opens the dialer with the number filled in, and the user still
            // places the call.
            val callIntent = Intent(Intent.ACTION_DIAL)

            callIntent.data = Uri.parse("tel:" + "55501234")

            startActivity(callIntent)
        }

        // Reads this package's own versionName, so 2.3 becomes "Car Driver v2.3". If the lookup
        // fails, the label is left empty.
        val version: String = try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            String.format("Car Driver v%s", pInfo.versionName)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            ""
        }




        findViewById<TextView>(R.id.appVersion).text = version

    }

    private fun setupToolbar() {
        // The toolbar is looked up inside aboutLayout rather than across the whole window.
        val toolbar: Toolbar = findViewById<RelativeLayout>(R.id.aboutLayout).findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
    }

    /**
     * Wrapping the base context routes view inflation through ViewPump, so its interceptors apply
     * to this screen's views.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }
}
