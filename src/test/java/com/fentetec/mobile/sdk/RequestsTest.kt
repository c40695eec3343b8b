/*
 * Checks the requests that update the device on the backend. It covers custom attributes under
 * both merge rules, the user id, profile vars, location with and without a geocoder answer, the
 * notification setting, and the retry loop in launchRequest. Most tests call the public
 * FentetecMobile API, then use rule.await until the backend's stored device shows the change. The
 * notification and retry tests run requests directly.
 */
package com.fentetec.mobile.sdk

import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.app.NotificationManager
import com.fentetec.mobile.sdk.internal.notification.DeviceStore
import com.fentetec.mobile.sdk.internal.notification.SyncNotificationsTask
import com.fentetec.mobile.sdk.internal.notification.VarsFetcher
import com.fentetec.mobile.sdk.internal.notification.VarsSender
import com.fentetec.mobile.sdk.internal.request.launchRequest
import com.fentetec.mobile.sdk.internal.util.SuccessHandler
import com.fentetec.mobile.sdk.model.AttributeMap
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
class RequestsTest {
    @get:Rule
    val rule = SdkRule()

    /**
     * Each test expects exactly one registered device; single throws otherwise.
     */
    private fun device() = rule.backend.devices.values.single()

    @Test
    fun attributesAreMergedByTheUpdateRuleAndReplacedByTheReplaceRule() {
        // Update is the default rule, so the second call adds tags while age and joined stay.
        FentetecMobile.setAttributes(AttributeMap().apply { putInt("age", 30); putDate("joined", Date(7000)) })
        rule.await { rule.backend.devices.values.singleOrNull()?.has("custom") == true }
        FentetecMobile.setAttributes(AttributeMap().apply { putStringArray("tags", arrayListOf("a")) })
        rule.await { device().getJSONObject("custom").has("tags") }
        val custom = device().getJSONObject("custom")
        // The date of 7000 ms arrives as 7, so dates are sent in seconds; a string array is sent
        // as a JSON array.
        assertEquals(listOf(30, 7, "[\"a\"]"), listOf(custom.get("age"), custom.get("joined"), custom.get("tags").toString()))

        // With RULE_REPLACE the stored custom object becomes this map alone.
        FentetecMobile.setAttributes(AttributeMap().apply { mergeRules = AttributeMap.RULE_REPLACE; putBoolean("vip", true) })
        rule.await { !device().getJSONObject("custom").has("age") }
        assertEquals("""{"vip":true}""", device().getJSONObject("custom").toString())
    }

    @Test
    fun userIdIsSentAndTheAppKeyKept() {
        FentetecMobile.setUserId("user-42")
        rule.await { rule.backend.devices.values.singleOrNull()?.has("user_id") == true }
        assertEquals("user-42", device().getString("user_id"))
        // The app key passed to start is kept in the device store.
        assertEquals(SdkRule.APP_KEY, DeviceStore.instance.get().appKey.get())
    }

    @Test
    fun varsAreSentAndReadBack() {
        FentetecMobile.setProfileVars(JSONObject().put("plan", "gold"))
        rule.await { rule.backend.vars.isNotEmpty() }
        var read: Any? = null
        FentetecMobile.getProfileVars(object : SuccessHandler {
            override suspend fun onSuccess(value: Any?) {
                read = value
            }
        })
        rule.await { read != null }
        assertEquals("gold", (read as JSONObject).getString("plan"))
    }

    @Test
    fun locationIsSentWithCoordinatesAloneWhenTheGeocoderFindsNothing() {
        FentetecMobile.updateLocation(Location("test").apply { latitude = 38.7; longitude = -9.1 })
        rule.await { rule.backend.devices.values.singleOrNull()?.has("location") == true }
        // The default Robolectric geocoder finds nothing, so only latitude and longitude are sent,
        // both as strings.
        assertEquals("""{"latitude":"38.7","longitude":"-9.1"}""", device().getJSONObject("location").toString())
    }

    @Test
    @Config(shadows = [AnsweringGeocoder::class])
    fun locationIsSentWithCityAndCountryWhenTheGeocoderAnswers() {
        FentetecMobile.updateLocation(Location("test").apply { latitude = 38.7; longitude = -9.1 })
        rule.await { rule.backend.devices.values.singleOrNull()?.has("location") == true }
        val location = device().getJSONObject("location")
        assertEquals("Sintra", location.getString("city"))
        assertEquals("Portugal", location.getString("country"))
    }

    @Test
    fun notificationSettingIsSentOnlyWhenItChanged() = runBlocking {
        // The first sync sends the current setting, with notifications allowed sent as 1.
        rule.sdk.performRequest(SyncNotificationsTask()).getOrThrow()
        assertEquals(1, device().getInt("notifications_allowed"))

        // The backend value is overwritten here; a sync with an unchanged setting must not send,
        // so the value stays untouched.
        device().put("notifications_allowed", "untouched")
        rule.sdk.performRequest(SyncNotificationsTask()).getOrThrow()
        assertEquals("untouched", device().getString("notifications_allowed"))

        // Disabling notifications changes the setting, so the next sync sends 0.
        shadowOf(rule.app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        rule.sdk.performRequest(SyncNotificationsTask()).getOrThrow()
        assertEquals(0, device().getInt("notifications_allowed"))
    }

    /**
     * runTest skips delays in virtual time, so the waits between retries do not slow the test.
     */
    @Test
    fun failingRequestsAreRetriedAsNextDelaySaysAndTheErrorHandlerIsTold() = runTest {
        // Registers the device first so the requests have a device id to use.
        rule.deviceIdOnBackend()
        val errors = mutableListOf<Int>()
        // failNext makes the backend answer 503 that many times. With 2, the handler hears two
        // errors and the third attempt stores the var.
        rule.backend.failNext = 2
        launchRequest(this, "set_vars", VarsSender(JSONObject().put("a", 1)), null, { errors.add(it.code) }).join()
        assertEquals(listOf(503, 503), errors)
        assertEquals(1, rule.backend.vars.values.single().getInt("a"))

        errors.clear()
        rule.backend.failNext = 10
        // With 10 failures queued, the fetch gives up after four errors and leaves the rest
        // unused.
        launchRequest(this, "get_vars", VarsFetcher(), null, { errors.add(it.code) }).join()
        assertEquals(4, errors.size)

        errors.clear()
        rule.backend.failNext = 1
        // With delaySeconds at 5, the single failure is retried, and the retry consumes the queue.
        launchRequest(this, "get_vars", VarsFetcher(), null, { errors.add(it.code) }, delaySeconds = 5).join()
        assertEquals(listOf(503), errors)
        assertFalse(rule.backend.failNext > 0)
    }
}

/** A Geocoder that finds one address wherever it is asked. */
@Implements(Geocoder::class)
class AnsweringGeocoder {
    /**
     * Answers the listener-based lookup with the same single address, whatever the coordinates.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int, listener: Geocoder.GeocodeListener) {
        listener.onGeocode(listOf(Address(Locale.US).apply { subAdminArea = "Sintra"; countryName = "Portugal" }))
    }

    companion object {
        /**
         * Reports a geocoder as present so the SDK attempts the lookup.
         */
        @JvmStatic
        @Implementation
        fun isPresent() = true
    }
}
