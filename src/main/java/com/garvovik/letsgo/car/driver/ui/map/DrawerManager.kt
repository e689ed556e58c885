package com.garvovik.letsgo.car.driver.ui.map

import android.view.MenuItem
import android.widget.ImageView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.garvovik.letsgo.car.driver.R

class DrawerManager constructor(val view: MapsActivity) :
        NavigationView.OnNavigationItemSelectedListener {

    /**
     * Returning false leaves the tapped item unhighlighted, and this method does not close the
     * drawer itself. Ids not listed are ignored.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        when (item.itemId) {
            R.id.nav_dashboard -> {
                view.navigateToDashboardActivity()

            }
            R.id.nav_general_info -> {
                view.navigateToGeneralInfo()
            }
            R.id.nav_incoming_requests -> {
                view.navigateToIncomingRides()
            }
            R.id.nav_previous_requests -> {
                view.navigateToPreviousRides()
            }
            R.id.nav_hide_request -> {
                view.hideCurrentRequest()
            }
            R.id.nav_logout -> {
                view.logout()
            }
            R.id.nav_about -> {
                view.navigateToAboutActivity()
            }
            R.id.menu_notifications -> {
                view.navigateToNotificationsActivity()
            }
        }
        return false
    }


    fun setupDrawer(drawerLayout: DrawerLayout, navView: NavigationView) {
        // menuIcon must be inside drawerLayout. If it is missing, findViewById returns null and
        // the call fails here.
        drawerLayout.findViewById<ImageView>(R.id.menuIcon).setOnClickListener {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START)
            } else {
                drawerLayout.openDrawer(GravityCompat.START)
            }
        }
        navView.setNavigationItemSelectedListener(this)
    }


    /**
     * Does nothing if the start drawer is already closed.
     */
    fun closeDrawer(drawerLayout: DrawerLayout) {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        }
    }

}
