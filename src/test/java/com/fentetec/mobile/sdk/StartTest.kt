/*
 * Checks that starting the SDK and bringing an activity to the foreground registers the device on
 * the backend. The device carries the SDK's own device id, the android platform and the kept app
 * key.
 */
package com.fentetec.mobile.sdk

import android.app.Activity
import com.fentetec.mobile.sdk.internal.notification.DeviceStore
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val rule = SdkRule()

    @Test
    fun startRegistersTheDeviceWhenTheAppComesToTheForeground() {
        // Setting up an activity moves the app into the foreground, which triggers registration.
        Robolectric.buildActivity(Activity::class.java).setup()

        rule.await { rule.backend.devices.values.any { it.has("platform") } }
        val device = rule.backend.devices.values.single()
        assertEquals(rule.deviceId(), device.getString("id"))
        assertEquals("android", device.getString("platform"))
        assertEquals(SdkRule.APP_KEY, DeviceStore.instance.get().appKey.get())
    }
}
