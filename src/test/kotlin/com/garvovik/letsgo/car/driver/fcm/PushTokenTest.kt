/*
 * Checks that a rotated Firebase push token is both stored locally and uploaded to the backend.
 * The test reads the instance ID, takes the service start Robolectric recorded with its token
 * extra, and runs FcmService with that intent. The backend must then get an update_fcm_token
 * request whose form body carries the new token. The first driver's record and local persistence
 * must both hold that token.
 */
package com.garvovik.letsgo.car.driver.fcm

import com.garvovik.letsgo.car.driver.TestBackend
import com.garvovik.letsgo.car.driver.commons.Global
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessagingService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTokenTest {
    private val server = TestBackend.start()

    @After
    fun stop() = server.stop()

    @Test
    fun newPushTokenIsStoredAndUploaded() {
        TestBackend.signIn(server)
        // The old token is seeded so that the last assert can only pass if the stored value was
        // replaced.
        Global.persistence.fcmToken = "token-before-rotation"
        FirebaseInstanceId.getInstance().instanceId
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        val token = started.getStringExtra(FirebaseMessagingService.EXTRA_TOKEN)!!
        Robolectric.buildService(FcmService::class.java, started).create().startCommand(0, 1)

        TestBackend.waitFor("upload") { server.received.any { it.path == "/api/driver/v1/update_fcm_token" } }
        assertEquals("fcm_token=$token", server.received.last().body)
        // Backend state is read under the server's lock, since the server may be writing to it
        // from its own thread.
        assertEquals(token, synchronized(server) { server.state.drivers.first { it.phone == TestBackend.DRIVER_1 }.fcmToken })
        assertEquals(token, Global.persistence.fcmToken)
    }
}
