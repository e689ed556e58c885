/*
 * Lists either previous or incoming rides, chosen by the "show_previous_requests" extra, with
 * previous as the default. onCreate builds the toolbar and an empty adapter, then creates the
 * interactor. onResume asks the interactor to fetch again, so the list reloads every time the
 * screen returns to the front. The interactor drives this screen through showProgressDialog,
 * dismissProgressDialog and updateEntries. The NetworkView error callbacks here report problems as
 * toasts.
 */
package com.garvovik.letsgo.car.driver.ui.previous_rides

import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.anko.AnkoInternals
import com.garvovik.letsgo.car.driver.anko.toast
import com.garvovik.letsgo.car.driver.commons.Global
import com.garvovik.letsgo.car.driver.commons.ServerCaller
import com.garvovik.letsgo.car.driver.network.NetworkView
import com.garvovik.letsgo.car.driver.ui.login.otp.LoginOtpActivity

class PreviousRidesActivity : AppCompatActivity(), NetworkView {
    lateinit var historyEntriesAdapter: PreviousRequestsAdapter
    private var progressDialog: ProgressDialog? = null
    private var showPreviousRides = true
    lateinit var interactor: PreviousRidesInteractor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_previous_rides)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // The field's current value, true, is the fallback when the extra is absent.
        showPreviousRides = intent.getBooleanExtra("show_previous_requests", showPreviousRides)

        // The toolbar is found inside previousRequestsLayout, and its title depends on the same
        // flag that selects which rides are fetched.
        setupToolbar(findViewById<ConstraintLayout>(R.id.previousRequestsLayout).findViewById(R.id.toolbar), showPreviousRides)
        setupRecyclerView()

        // onResume always runs after onCreate, so this lateinit is set before its first use there.
        interactor = PreviousRidesInteractor(this, ServerCaller())
    }

    override fun onResume() {
        super.onResume()
        interactor.onViewReady(showPreviousRides)
    }

    private fun setupToolbar(toolbar: Toolbar, showPreviousRides: Boolean) {
        toolbar.title = getString(if (showPreviousRides) {
            R.string.previous_requests
        } else {
            R.string.incoming_requests
        })
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun setupRecyclerView() {
        // The adapter starts empty, so no rows show until the first response arrives.
        val historyEntries = ArrayList<RidesListResponse.RidesListDto>()
        with(findViewById<ConstraintLayout>(R.id.previousRequestsLayout).findViewById<RecyclerView>(R.id.previous_requests_rec_view)) {
            // Changes to the adapter's content do not alter the RecyclerView's own size, so it
            // skips re-measuring itself.
            setHasFixedSize(true)
            val layoutManager = LinearLayoutManager(this@PreviousRidesActivity)
            this.layoutManager = layoutManager
            historyEntriesAdapter = PreviousRequestsAdapter(this@PreviousRidesActivity, historyEntries)
            adapter = historyEntriesAdapter
            // The dividers follow the layout manager's orientation, which is vertical by default.
            val dividerItemDecoration = DividerItemDecoration(this.context, layoutManager.orientation)
            addItemDecoration(dividerItemDecoration)
        }
    }

    /**
     * All persisted data is deleted and login is started with NEW_TASK plus CLEAR_TASK, which
     * removes this screen and the rest of the back stack. Two toasts follow.
     */
    override fun onUnauthorized() {
        toast(R.string.unauthorized)
        Global.persistence.deleteAll()
        val intent = AnkoInternals.createIntent(this, LoginOtpActivity::class.java, emptyArray())
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        toast(getString(R.string.incorrect_credentials))
    }

    override fun invalidRequest() {
        toast(R.string.invalid_request)
    }

    override fun onUnknownErrorOccurred() {
        toast(R.string.unknown_error)
    }

    override fun onConnectionError() {
        toast(R.string.connection_error)
    }

    /**
     * Replaces the whole list and redraws every row, because the adapter itself does not notify.
     */
    fun updateEntries(previousRides: ArrayList<RidesListResponse.RidesListDto>) {
        historyEntriesAdapter.updateDataSet(previousRides)
        historyEntriesAdapter.notifyDataSetChanged()
    }

    fun showProgressDialog(title: String, message: String) {
        // The dialog is not cancelable, so it stays up until a result or error dismisses it. An
        // earlier one still up is dismissed before the stored reference is overwritten.
        dismissProgressDialog()
        progressDialog = ProgressDialog.show(this, title, message).apply {
            setCancelable(false)
            isIndeterminate = true
        }
    }

    /**
     * This does nothing when no dialog exists or it is already hidden. The reference is kept after
     * dismissal.
     */
    fun dismissProgressDialog() = progressDialog?.takeIf { it.isShowing }?.dismiss()
}
