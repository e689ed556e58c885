/*
 * Hosts the login screen in portrait. onCreate builds the presenter and its interactor, wires the
 * buttons, then lets the presenter either skip straight to the map or pre-fill the email. A login
 * tap shows the progress bar and hands the form and the app version code to the presenter. Each
 * error callback hides the bar again and shows a toast, while success replaces this screen with
 * MapsActivity. Outdated builds get a dialog offering a store link or a phone call.
 */
package com.garvovik.letsgo.car.driver.ui.login

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.anko.alert
import com.garvovik.letsgo.car.driver.anko.browse
import com.garvovik.letsgo.car.driver.commons.Global
import com.garvovik.letsgo.car.driver.commons.update.VersionCodePresenter
import com.garvovik.letsgo.car.driver.ui.login.outdated.OutdatedAppView
import com.garvovik.letsgo.car.driver.ui.map.MapsActivity
import com.garvovik.letsgo.car.driver.ui.map.persistence.DriverPersistenceManagerImp

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.android.synthetic.main.activity_login.view.*

class OldLoginActivity : AppCompatActivity(), LoginView {

    private lateinit var presenter: LoginPresenter
    private val versionCodePresenter by lazy {
        VersionCodePresenter(OutdatedAppView(this))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // The interactor must be assigned before onViewLoaded below, since the presenter forwards
        // to it through a lateinit field.
        presenter = LoginPresenter(this).apply {
            interactor = LoginInteractor(
                    this,
                    Global.persistence,
                    DriverPersistenceManagerImp(this@OldLoginActivity),
                    Global.serverCaller)
        }
        showLoginLayout()

        activity.login_button.setOnClickListener {
            login()
        }
        activity.termsAndConditions.setOnClickListener {
            browse("https://privacy-policy.example/", false)
        }
        // This may call onLoggedInSuccessfully during onCreate, which finishes this activity at
        // once.
        presenter.onViewLoaded()
        forgetPasswordAction()
    }

    private fun forgetPasswordAction() {
        forgetPassword.setOnClickListener {
            // The positive button opens the dialer with a fixed number rather than placing the
            // call, so no call permission is needed.
            alert(getString(R.string.send_us_on_whatsapp), getString(R.string.reset_password_contact)) {
                positiveButton(getString(R.string.call)) {
                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse("tel:5550100")
                    startActivity(intent)
                }
                negativeButton(getString(R.string.close)) {}
            }.show()
        }
    }

    override fun onLoggedInSuccessfully() {
        val intent = Intent(this, MapsActivity::class.java)
        // Finishing before starting the map removes the login screen from the back stack, so
        // pressing back on the map does not return here.
        finish()
        startActivity(intent)
    }

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context routes view inflation through ViewPump, so its interceptors
        // apply to this screen.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun login() {
        showProgressBar()
        val email = activity.email.text.toString()
        val password = activity.password.text.toString()
        // If the package lookup fails, the version code falls back to 1.
        val versionCode = try {
            packageManager.getPackageInfo(packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            1
        }
        presenter.login(email, password, versionCode)
    }

    override fun showCachedLoggedInUsername(cachedLoggedInUsername: String) {
        // Inserts at position 0, so any text already typed stays after the cached username instead
        // of being replaced.
        activity.email.text.insert(0, cachedLoggedInUsername)
    }

    override fun invalidData(errorMessage: String) {
        showLoginLayout()
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()
    }

    override fun onUnauthenticated() {
        showLoginLayout()
        Toast.makeText(this, R.string.no_account_with_credentials, Toast.LENGTH_SHORT).show()
    }

    override fun onUnauthorized() {
        showLoginLayout()
        Toast.makeText(this, R.string.no_account_with_credentials, Toast.LENGTH_SHORT).show()
    }

    override fun invalidRequest() {
        showLoginLayout()
        Toast.makeText(this, R.string.invalid_request, Toast.LENGTH_SHORT).show()
    }

    override fun onUnknownErrorOccurred() {
        showLoginLayout()
        Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_SHORT).show()
    }

    override fun onConnectionError() {
        showLoginLayout()
        Toast.makeText(this, R.string.connection_error, Toast.LENGTH_SHORT).show()
    }

    override fun showProgressBar() {
        activity.progress_bar_login.visibility = View.VISIBLE
    }

    override fun showLoginLayout() {
        // Hides the progress bar. Every error callback and invalidData call this, so the form is
        // usable again.
        activity.progress_bar_login.visibility = View.GONE
    }

    override fun showOutdatedVersion() {
        val alert = AlertDialog.Builder(this)
        alert.setTitle(getString(R.string.outdated_version_title))
        alert.setMessage(R.string.outdated_version_message)
        // The store app URI is tried first. When no activity handles it, the web store page opens
        // instead.
        alert.setPositiveButton(getString(R.string.update_app)) { dialog, _ ->
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
            } catch (anfe: android.content.ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
            }
        }
        // Opens the dialer with the same fixed number as the forgot-password dialog.
        alert.setNegativeButton(getString(R.string.contact_support)) { dialog, _ ->
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:5550100")
            startActivity(intent)
        }
        alert.show()
    }
}
