package com.garvovik.letsgo.car.driver.ui.dashboard

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import com.garvovik.letsgo.car.driver.R

import io.github.inflationx.viewpump.ViewPumpContextWrapper

/**
 * Shows the payment page whose address comes in the "url" extra.
 */
class PaymentWebActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_web)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        val webView = findViewById<WebView>(R.id.paymentWebView)
        // The payment page runs scripts, and its own links and redirects stay in this view.
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        intent.getStringExtra("url")?.let { webView.loadUrl(it) }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }
}
