/*
 * Tests the SDK's Room storage. This covers moving legacy SharedPreferences into the database at
 * start, batched sending of queued session and custom events, and putting events back when the
 * backend refuses them. It also covers the DAO helpers and schema validation. The rule does not
 * start the SDK, so each test seeds what it needs and then calls start itself. The database comes
 * from the running SDK afterwards.
 */
package com.fentetec.mobile.sdk

import android.content.Context
import com.fentetec.mobile.sdk.enums.EventSource
import com.fentetec.mobile.sdk.internal.dao.readAndClearCustomEvents
import com.fentetec.mobile.sdk.internal.dao.readAndClearSessionEvents
import com.fentetec.mobile.sdk.internal.dao.replaceDevice
import com.fentetec.mobile.sdk.internal.database.SdkDatabase_Impl
import com.fentetec.mobile.sdk.internal.events.CustomEvent
import com.fentetec.mobile.sdk.internal.events.DeviceRecord
import com.fentetec.mobile.sdk.internal.events.EventType
import com.fentetec.mobile.sdk.internal.events.SessionEvent
import com.fentetec.mobile.sdk.internal.migration.SchemaDelegate
import com.fentetec.mobile.sdk.internal.notification.EventSessionSender
import com.fentetec.mobile.sdk.internal.notification.StorageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    @get:Rule
    val rule = SdkRule(start = false)

    private val db
        get() = rule.sdk.database()

    /**
     * Starts the SDK as SdkRule would, once the test has seeded the preferences.
     */
    private fun start() = FentetecMobile.start(rule.app, SdkRule.APP_KEY, rule.backend.url)

    @Test
    fun legacyPrefsMoveIntoTheDatabaseAndBadCsvLinesAreSkipped() {
        val prefs = rule.app.getSharedPreferences("CorePushPrefs", Context.MODE_PRIVATE)
        // Legacy CSV lines hold kind, code and date, then fields. A session line holds value,
        // message id, notification id, hash and one more text field. A custom line holds source
        // and vars.
        prefs.edit()
            .putString("CARNIVAL_KEY_DEVICE_ID" + SdkRule.APP_KEY, "legacy-device")
            .putString("CARNIVAL_KEY_TOKEN", "legacy-token")
            .putInt("com.carnival.sdk.PREFS_KEY_NOTIFICATION_SETTINGS", 2)
            .putStringSet(
                "com.fentetec.mobile.sdk.CSV_EVENTS_SET", setOf(
                    "session,message_in_app_tap,1700000000,5,m1,n1,hash1,open",
                    "session,session_start,1700000001,,,,hash2",
                    "session,no_such_code,1700000002,,,,hash3",
                    "session,session_start,1700000003,,,,null",
                    "custom,purchase,1700000004,app,{\"sku\":\"A1\"}",
                    "custom,too,many,tokens,here,now",
                    "other,line"
                )
            ).commit()

        // Start migrates the data. The device id stored under this app key, the token and the
        // settings become one device record, valid CSV lines become events, and the preferences
        // are emptied.
        start()

        val device = runBlocking { db.deviceDao().getDevice("legacy-device") }
        assertEquals(DeviceRecord(2, "legacy-device", "legacy-token"), device)
        val sessionEvents = runBlocking { db.sessionEventDao().readSessionEvents() }.sortedBy { it.date }
        // Only hash1 and hash2 survive. An unknown code, a hash of null, too many tokens and an
        // unknown kind are each dropped.
        assertEquals(listOf("hash1", "hash2"), sessionEvents.map { it.session_hash })
        assertEquals(SessionEvent(sessionEvents[0].id, 1700000000, EventType.MESSAGE_IN_APP_TAP, "hash1", "n1", "open", "m1", 5), sessionEvents[0])
        // An empty value field is stored as 0.
        assertEquals(0L, sessionEvents[1].value)
        val custom = runBlocking { db.customEventDao().readCustomEvents() }.single()
        assertEquals(EventSource.APP, custom.source)
        assertEquals("{\"sku\":\"A1\"}", custom.toJson().getJSONObject("vars").toString())
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun prefsWithoutADeviceIdForThisAppKeyAreLeftAlone() {
        val prefs = rule.app.getSharedPreferences("CorePushPrefs", Context.MODE_PRIVATE)
        prefs.edit().putString("CARNIVAL_KEY_DEVICE_ID" + "other-key", "d").putString("CARNIVAL_KEY_TOKEN", "t").commit()

        start()

        // The device id is stored under another app key, so nothing moves and the token stays in
        // the preferences.
        assertNull(runBlocking { db.deviceDao().getDevice("d") })
        assertEquals("t", prefs.getString("CARNIVAL_KEY_TOKEN", null))
    }

    @Test
    fun queuedEventsGoOutInOneSessionAfterTheDelay() {
        start()
        val tracker = rule.sdk.sessionTracker!!
        runBlocking {
            // A flush cancelled in its delay leaves the next one free to go.
            withTimeoutOrNull(2_000) { tracker.sendEvent(SessionEvent(code = EventType.SESSION_START, session_hash = "h")) }
            // This send waits out the flush delay on IO while the custom event below is queued, so
            // both leave in one session.
            val first = launch(Dispatchers.IO) { tracker.sendEvent(SessionEvent(code = EventType.SESSION_START, session_hash = "h")) }
            tracker.sendDeviceEvent(CustomEvent(name = "purchase", source = EventSource.APP, vars = "{\"sku\":\"A1\"}"))
            first.join()
        }

        // One session holds both events, and the stored session events are cleared once they are
        // sent.
        val session = rule.backend.sessions.single()
        assertEquals(2, session.getJSONArray("events").length())
        assertEquals("session_start", session.getJSONArray("events").getJSONObject(0).getString("code"))
        val custom = session.getJSONArray("custom_events").getJSONObject(0)
        assertEquals("app", custom.getString("source"))
        assertEquals("A1", custom.getJSONObject("vars").getString("sku"))
        assertTrue(runBlocking { db.sessionEventDao().readSessionEvents() }.isEmpty())
    }

    @Test
    fun eventsGoBackToStorageWhenTheBackendRefusesThem() {
        start()
        val storage = StorageManager()
        val event = SessionEvent(code = EventType.SESSION_START, session_hash = "h")
        runBlocking {
            storage.saveSessionEvents(listOf(event))
            rule.deviceIdOnBackend()
            rule.backend.failNext = 1
            // The 503 fails the send, and the events it had read are saved back, so the table
            // holds the same event again.
            val result = rule.sdk.performRequest(EventSessionSender(storage))

            assertEquals(503, (result.exceptionOrNull() as HttpError).code)
            assertEquals(listOf(event), db.sessionEventDao().readSessionEvents())
        }
        // The refused session was not recorded by the backend.
        assertTrue(rule.backend.sessions.isEmpty())
    }

    @Test
    fun schemaValidatesAndTheDaoHelpersReadClearAndReplace() {
        start()
        // The generated Room implementation exposes the open helper used for the schema checks.
        val impl = db as SdkDatabase_Impl
        runBlocking {
            db.sessionEventDao().insertSessionEvents(listOf(SessionEvent(code = EventType.SESSION_START)))
            db.customEventDao().insertCustomEvents(listOf(CustomEvent(name = "a"), CustomEvent(name = "b")))
            db.deviceDao().insertDevice(DeviceRecord("old"))

            // The readAndClear helpers return the rows and leave their tables empty.
            assertEquals(1, readAndClearSessionEvents(db.sessionEventDao()).size)
            assertTrue(db.sessionEventDao().readSessionEvents().isEmpty())
            assertEquals(setOf("a", "b"), readAndClearCustomEvents(db.customEventDao()).map { it.name }.toSet())
            assertTrue(db.customEventDao().readCustomEvents().isEmpty())

            // replaceDevice drops the old device and stores the new one.
            replaceDevice(db.deviceDao(), DeviceRecord(1, "new", "token"))
            assertNull(db.deviceDao().getDevice("old"))
            assertEquals("token", db.deviceDao().getDevice("new")?.token)

            // clearAllTables and raw SQLite access run on the IO dispatcher, away from the thread
            // running the test.
            withContext(Dispatchers.IO) {
                val sqlite = impl.openHelper.writableDatabase
                assertTrue(SchemaDelegate(impl).onValidateSchema(sqlite).isValid)
                impl.clearAllTables()
                assertNull(db.deviceDao().getDevice("new"))
                // An extra column makes validation fail, so the check notices columns beyond the
                // expected schema.
                sqlite.execSQL("ALTER TABLE custom_events ADD COLUMN extra TEXT")
                assertFalse(SchemaDelegate(impl).onValidateSchema(sqlite).isValid)
            }
        }
    }
}
