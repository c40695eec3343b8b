/*
 * Drives the example app under Robolectric and prints what reaches the backend. The class setup
 * creates a StubBackend and puts its url in the fentetec.backend system property, which
 * ExampleApp.onCreate reads when it starts the SDK. That property must therefore be set before
 * Robolectric creates the application. The test then sets up the activity and waits for the
 * backend to hold a device with a platform field.
 */
package com.fentetec.mobile.example

import android.os.Looper
import com.fentetec.mobile.backend.StubBackend
import com.fentetec.mobile.sdk.internal.notification.DeviceStore
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Runs the example app under Robolectric against the backend stand-in on loopback, then prints
 * what the backend holds. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class ExampleRun {
    @Test
    fun run() {
        Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val end = System.currentTimeMillis() + 15_000
        // Idling the main looper runs work posted to it, and the 50 ms sleep gives other threads
        // time to reach the backend. After 15 s the loop gives up and prints whatever is there.
        while (backend.devices.values.none { it.has("platform") } && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        println("Device id kept by the SDK: " + runBlocking { DeviceStore.loadDeviceId() })
        println("Devices on the backend: " + backend.devices.values.joinToString { it.toString(2) })
    }

    companion object {
        private lateinit var backend: StubBackend

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            backend = StubBackend()
            System.setProperty("fentetec.backend", backend.url)
        }

        @AfterClass
        @JvmStatic
        fun stopBackend() = backend.close()
    }
}
