package com.garvovik.letsgo.car.driver

import com.garvovik.letsgo.car.driver.commons.Global
import com.garvovik.letsgo.car.driver.ui.login.otp.RequestCodeForLoggingAndRegisteringController
import com.garvovik.letsgo.car.driver.ui.login.otp.VerificationForLoggingAndRegistrationController
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.shadows.ShadowLooper
import stubs.server.BackendServer

/** Test support: the backend stand-in on a free port with the app pointed at it. */
object TestBackend {
    const val DRIVER_1 = "22236123456"
    const val DRIVER_2 = "22246987654"

    fun start(withPartner: Boolean = false): BackendServer =
        BackendServer.start(withPartner = withPartner).also { Global.persistence.baseUrl = it.baseUrl }

    /** Signs the driver in through the app's own server calls, as the code screen does. */
    fun signIn(server: BackendServer, phone: String = DRIVER_1) = runBlocking {
        val caller = Global.serverCaller
        caller.requestCode(RequestCodeForLoggingAndRegisteringController.RequestDto(phone))
        val code = server.lastCode(phone)!!
        val token = caller.verifyCode(VerificationForLoggingAndRegistrationController.RequestDto(phone, code)).token!!
        Global.persistence.isLoggedIn = true
        Global.persistence.accessToken = token
        Global.persistence.identity = caller.login("fcm-test-token").driverDto
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    fun waitFor(what: String = "condition", timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    fun BackendServer.paths() = received.map { it.path.substringBefore('?') }
}
