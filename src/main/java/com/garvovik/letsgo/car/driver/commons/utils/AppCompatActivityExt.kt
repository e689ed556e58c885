/*
 * Extension helpers for activities that set a toolbar as the action bar, fetch view models through
 * the shared ViewModelFactory and run fragment transactions. The add and replace helpers both go
 * through transact, which opens one transaction, lets the caller fill it and then commits it.
 * Three activity result codes close the file.
 */
package com.garvovik.letsgo.car.driver.commons.utils

import android.app.Activity
import androidx.annotation.IdRes
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProviders
import com.garvovik.letsgo.car.driver.commons.Global
import com.garvovik.letsgo.car.driver.commons.ServerCaller
import com.garvovik.letsgo.car.driver.ui.map.persistence.DriverPersistenceManagerImp

/**
 * Sets the toolbar with id `toolbarId` as the support [ActionBar] and applies `action` to it.
 */
inline fun AppCompatActivity.setupActionBar(@IdRes toolbarId: Int, action: ActionBar.() -> Unit) {
    setSupportActionBar(findViewById<Toolbar>(toolbarId))
    // If no action bar results from setSupportActionBar, action is skipped and nothing fails.
    supportActionBar?.run {
        action()
    }
}

/**
 * getInstance keeps only the first factory it builds, so only the first call's dependencies are
 * used. Later calls still construct a new ServerCaller and DriverPersistenceManagerImp, which are
 * dropped while the cached factory exists.
 */
inline fun <reified T : ViewModel> AppCompatActivity.obtainViewModel(viewModelClass: Class<T>) = ViewModelProviders.of(
    this, ViewModelFactory.getInstance(
        application,
        ServerCaller(),
        Global.persistence, DriverPersistenceManagerImp(this)
    )
).get(viewModelClass)


inline fun FragmentManager.transact(action: FragmentTransaction.() -> Unit) {
    // The action runs before commit, so every operation it adds lands in one committed
    // transaction.
    beginTransaction().apply {
        action()
    }.commit()
}

fun AppCompatActivity.addFragmentToActivity(fragment: Fragment, tag: String) {
    supportFragmentManager.transact {
        add(fragment, tag)
    }
}

/**
 * The content of the container view with id `frameId` is replaced by `fragment`. The operation is
 * performed by the `supportFragmentManager`.
 */
fun AppCompatActivity.replaceFragmentInActivity(fragment: Fragment, @IdRes frameId: Int) {
    supportFragmentManager.transact {
        replace(frameId, fragment)
    }
}

/**
 * Each code is above Activity.RESULT_FIRST_USER, so it cannot clash with platform result codes.
 * The offsets are +1, +3 and +2.
 */
const val ADD_EDIT_RESULT_OK = Activity.RESULT_FIRST_USER + 1
const val EDIT_RESULT_OK = Activity.RESULT_FIRST_USER + 3
const val DELETE_RESULT_OK = Activity.RESULT_FIRST_USER + 2
