/*
 * Shows a screen listing notifications fetched from the server, with a toolbar whose back arrow
 * closes it. onCreate wires the toolbar, list, LiveData observer and retry click, then asks the
 * view model to fetch. Each state the view model publishes goes to onUiStateChanged, which hides
 * the list, error text and progress bar and then reveals only the one matching the state. On
 * Loaded, the adapter is handed the view model's current list and redrawn, and tapping the error
 * text repeats the fetch.
 */
package com.garvovik.letsgo.car.driver.ui.notification

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout
import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.commons.BasicUiState
import com.garvovik.letsgo.car.driver.commons.Global
import com.garvovik.letsgo.car.driver.commons.makeGone
import com.garvovik.letsgo.car.driver.commons.makeVisible
import com.garvovik.letsgo.car.driver.network.dto.notifications.NotificationsDto

class NotificationsActivity : AppCompatActivity() {
    /**
     * Built on first use, which is in setupObservers. It lives only as long as this activity
     * instance, so every new instance fetches again in onCreate.
     */
    private val viewModel by lazy {
        NotificationsViewModel(
                Global.serverCaller
        )
    }
    var notificationHistoryAdapter: NotificationsAdapter? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)
        val appbar = findViewById<AppBarLayout>(R.id.notificationsAppbar)
        val toolbar = appbar.findViewById<Toolbar>(R.id.notificationsToolbar)
        setupToolbar(toolbar)
        // Must run before the observer is attached so the adapter exists when a Loaded state
        // arrives. Otherwise populateData would skip the update through its safe calls.
        setupRecyclerView()
        setupObservers()
        setupClickListeners()
        viewModel.getNotifications()
    }

    private fun setupClickListeners() {
        findViewById<TextView>(R.id.notificationErrorTextView).setOnClickListener { viewModel.getNotifications() }
    }

    private fun setupObservers() {
        viewModel.uiState.observe(this, {uiState->
            onUiStateChanged(uiState)
        })
    }

    private fun onUiStateChanged(uiState: BasicUiState?) {
        // A null state has no matching branch, so the views are left as they are.
        if(uiState == null) return
        arrayOf<View>(
                findViewById<RecyclerView>(R.id.notificationsRecyclerView),
            findViewById<TextView>(R.id.notificationErrorTextView),
            findViewById<ProgressBar>(R.id.notificationProgressBar)
        ).makeGone()

        when(uiState) {
            BasicUiState.Loading->{
                arrayOf<View>(
                    findViewById<ProgressBar>(R.id.notificationProgressBar)
                ).makeVisible()
            }
            BasicUiState.Error->{
                arrayOf<View>(
                    findViewById<TextView>(R.id.notificationErrorTextView)
                ).makeVisible()
            }
            BasicUiState.Loaded->{
                arrayOf<View>(
                        findViewById<RecyclerView>(R.id.notificationsRecyclerView)
                ).makeVisible()
                populateData()
            }
        }
    }

    private fun populateData() {
        val notifications = viewModel.notifications
        // The adapter takes the view model's list reference itself, and notifyDataSetChanged
        // rebinds every row because no per-item change is tracked.
        notificationHistoryAdapter?.entries = notifications
        notificationHistoryAdapter?.notifyDataSetChanged()
    }


    private fun setupToolbar(toolbar: Toolbar) {
        toolbar.title = getString(R.string.notifications_tab_title)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
    }


    private fun setupRecyclerView() {
        val recyclerView = findViewById<RecyclerView>(R.id.notificationsRecyclerView)
        val notifications = mutableListOf<NotificationsDto.NotificationDto>()
        recyclerView.layoutManager = LinearLayoutManager(this)
        notificationHistoryAdapter = NotificationsAdapter(this, notifications)
        recyclerView.adapter = notificationHistoryAdapter
    }

}
