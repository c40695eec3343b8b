package com.fentetec.mobile.sdk

import android.app.Application
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.fentetec.mobile.backend.StubBackend
import com.fentetec.mobile.sdk.internal.notification.DeviceStore
import com.fentetec.mobile.sdk.internal.notification.FentetecSdk
import com.fentetec.mobile.sdk.internal.notification.UpdateDeviceRequest
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the backend stand-in and the SDK as an app does; stops both after the test. */
class SdkRule(private val start: Boolean = true) : ExternalResource() {
    lateinit var backend: StubBackend
    val app: Application
        get() = RuntimeEnvironment.getApplication()
    internal val sdk: FentetecSdk
        get() = FentetecSdk.instance

    override fun before() {
        DeviceStore.instance.set(null)
        FentetecMobile.setInAppMessagesEnabled(true)
        FentetecMobile.setInAppDisplayListener(null)
        backend = StubBackend()
        if (start) FentetecMobile.start(app, APP_KEY, backend.url)
    }

    override fun after() {
        // LocalBroadcastManager outlives the test's application: take this test's receivers off it.
        val broadcasts = LocalBroadcastManager.getInstance(app)
        listOfNotNull(sdk.messageReceiver, sdk.inAppTapReceiver).forEach(broadcasts::unregisterReceiver)
        sdk.scope.cancel()
        sdk.appScope.cancel()
        sdk.databaseProvider.get()?.close()
        backend.close()
    }

    /** The id the SDK keeps for its device. */
    fun deviceId(): String = runBlocking { DeviceStore.loadDeviceId() } ?: error("no device id")

    /** Registers the device on the backend as a request would, and gives its id. */
    fun deviceIdOnBackend(): String = runBlocking { sdk.performRequest(UpdateDeviceRequest()) }.getOrThrow().let { deviceId() }

    /** Waits up to 15 s for [condition], running the main looper meanwhile. */
    fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    companion object {
        const val APP_KEY = "test-app-key"
    }
}
