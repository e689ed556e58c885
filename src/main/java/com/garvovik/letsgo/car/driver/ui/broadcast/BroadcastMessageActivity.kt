/*
 * Displays a message whose title and body arrive in the launching Intent as the "title" and "body"
 * extras, with a button that closes the screen.
 */
package com.garvovik.letsgo.car.driver.ui.broadcast

import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.garvovik.letsgo.car.driver.R
import io.github.inflationx.viewpump.ViewPumpContextWrapper

class BroadcastMessageActivity : AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_broadcast_message)

        findViewById<ImageView>(R.id.buttonDone).setOnClickListener { finish() }

        // A missing extra yields null, which leaves that TextView empty instead of failing.
        findViewById<TextView>(R.id.messageTitle).text = intent.getStringExtra("title")
        findViewById<TextView>(R.id.messageBody).text = intent.getStringExtra("body")

    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }
}
