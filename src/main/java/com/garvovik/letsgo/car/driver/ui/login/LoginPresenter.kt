/*
 * Validates the login form and relays results between the view and the interactor. The interactor
 * must be assigned to interactor before login or onViewLoaded is called.
 */
package com.garvovik.letsgo.car.driver.ui.login

import com.garvovik.letsgo.car.driver.network.NetworkPresenter

class LoginPresenter(private val view: LoginView) : NetworkPresenter(view){

    companion object {
        const val emptyFieldsMessage = "No Field can be empty"
        const val invalidEmailMessage = "Invalid Email"
    }

    lateinit var interactor: LoginInteractor

    private fun eitherFieldIsEmpty(field1: String, field2: String): Boolean {
        return field1.isEmpty() || field2.isEmpty()
    }

    private fun isEmailNotValid(email: String): Boolean {
        return !email.contains("@") || !email.contains(".") //Todo: Solve emails like dfa.f@
    }

    fun login(email: String, password: String, versionCode: Int) {
        when {
            eitherFieldIsEmpty(password, email) -> view.invalidData(emptyFieldsMessage)
            isEmailNotValid(email) -> view.invalidData(invalidEmailMessage)
            else -> interactor.login(email.trim { it <= ' ' }.toLowerCase(), password, versionCode)
        }
    }

    fun onLoggedInSuccessfully() {
        view.onLoggedInSuccessfully()
    }

    fun onViewLoaded() {
        interactor.onViewLoaded()
    }

    fun showOutdatedVersion() {
        view.showLoginLayout()
        view.showOutdatedVersion()
    }

    fun showCachedLoggedInUsername(cachedLoggedInUsername: String) {
        view.showCachedLoggedInUsername(cachedLoggedInUsername)
    }
}
