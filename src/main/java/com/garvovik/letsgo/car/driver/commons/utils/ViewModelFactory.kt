/*
 * Builds the login-flow view models, giving each only the constructor arguments it takes from the
 * dependencies held by one shared factory. getInstance creates that factory once under
 * double-checked locking and afterwards returns it, ignoring its arguments. destroyInstance clears
 * it so the next getInstance builds a fresh one from the arguments passed then.
 */
package com.garvovik.letsgo.car.driver.commons.utils

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.garvovik.letsgo.car.driver.commons.PersistenceManager
import com.garvovik.letsgo.car.driver.commons.ServerCaller
import com.garvovik.letsgo.car.driver.ui.login.otp.LoginOtpViewModel
import com.garvovik.letsgo.car.driver.ui.login.otp.RequestVerificationCodeViewModel
import com.garvovik.letsgo.car.driver.ui.login.otp.VerificationCodeViewModel
import com.garvovik.letsgo.car.driver.ui.map.persistence.DriverPersistenceManager

/**
 * Singleton factory that creates the login view models with their shared dependencies.
 */
@Suppress("UNCHECKED_CAST")
class ViewModelFactory private constructor(
    private val application: Application,
    private val serverCaller: ServerCaller,
    private val persistence: PersistenceManager,
    private val driverPersistenceManager: DriverPersistenceManager
) :
    ViewModelProvider.NewInstanceFactory() {

    /**
     * Any class not listed reaches the else branch and throws IllegalArgumentException. This
     * includes a subclass of a listed model, because a subclass is not assignable from its parent.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        with(modelClass) {
            // Branches are tried in order and isAssignableFrom accepts supertypes. So requesting
            // ViewModel::class.java itself matches the first branch and yields a
            // VerificationCodeViewModel.
            when {
                isAssignableFrom(VerificationCodeViewModel::class.java) ->
                    VerificationCodeViewModel(
                        application,
                        serverCaller,
                        driverPersistenceManager
                    )
                isAssignableFrom(RequestVerificationCodeViewModel::class.java) ->
                    RequestVerificationCodeViewModel(application, serverCaller)
                isAssignableFrom(LoginOtpViewModel::class.java) ->
                    LoginOtpViewModel(application, serverCaller)
                else ->
                    throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
            }
        } as T


    companion object {

        /**
         * Volatile makes a write from one thread visible to the unsynchronized first read in
         * getInstance on other threads.
         */
        @Volatile
        private var INSTANCE: ViewModelFactory? = null

        fun getInstance(
            app: Application,
            serverCaller: ServerCaller,
            persistence: PersistenceManager,
            driverPersistenceManager: DriverPersistenceManager
        ): ViewModelFactory =
            INSTANCE ?: synchronized(ViewModelFactory::class.java) {
                // Re-read inside the lock so that a thread which waited does not build a second
                // factory after another thread has just stored one.
                INSTANCE
                    ?: ViewModelFactory(
                        app,
                        serverCaller,
                        persistence,
                        driverPersistenceManager
                    ).also { INSTANCE = it }
            }


        fun destroyInstance() {
            // Only clears the reference; view models already created keep the dependencies they
            // were given.
            INSTANCE = null
        }
    }
}
