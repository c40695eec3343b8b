/*
 * Moves data from a legacy SharedPreferences file into the Room database reached through
 * DatabaseHolder. migrate does nothing unless a device id is stored under a key built from the app
 * key. Otherwise it blocks the calling thread while it stores a device record, inserts the parsed
 * CSV events, and finally clears the legacy file.
 */
package com.fentetec.mobile.sdk.internal.migration

import android.content.Context
import com.fentetec.mobile.sdk.internal.events.CustomEvent
import com.fentetec.mobile.sdk.internal.events.CustomEventParser
import com.fentetec.mobile.sdk.internal.events.DeviceRecord
import com.fentetec.mobile.sdk.internal.events.SessionEvent
import com.fentetec.mobile.sdk.internal.events.SessionEventParser
import com.fentetec.mobile.sdk.internal.notification.AndroidVersions
import com.fentetec.mobile.sdk.internal.notification.FentetecSdk
import java.text.ParseException
import kotlinx.coroutines.runBlocking

internal class LegacyMigrator(private val db: DatabaseHolder) {

    companion object {
        private const val LEGACY_PREFS_NAME = "CorePushPrefs"
        private const val LEGACY_PREFS_KEY_DEVICE_ID_PREFIX = "CARNIVAL_KEY_DEVICE_ID"
        private const val LEGACY_PREFS_KEY_TOKEN = "CARNIVAL_KEY_TOKEN"
        private const val LEGACY_PREFS_KEY_NOTIFICATION_SETTINGS =
            "com.carnival.sdk.PREFS_KEY_NOTIFICATION_SETTINGS"
        private const val LEGACY_PREFS_KEY_CSV_EVENTS_SET =
            "com.fentetec.mobile.sdk.CSV_EVENTS_SET"

        /**
         * Sorts each CSV string by its prefix: "session" strings go to the first list and "custom"
         * strings to the second, while anything else is dropped. A string that throws
         * ParseException is skipped and logged only in debug builds.
         */
        private fun splitCsvEvents(csvEvents: Set<String>): Pair<List<SessionEvent>, List<CustomEvent>> {
            val sessionEvents = mutableListOf<SessionEvent>()
            val customEvents = mutableListOf<CustomEvent>()

            for (csvEvent in csvEvents) {
                try {
                    when {
                        csvEvent.startsWith("session") -> sessionEvents.add(SessionEventParser.parse(csvEvent))
                        csvEvent.startsWith("custom") -> customEvents.add(CustomEventParser.parse(csvEvent))
                    }
                } catch (e: ParseException) {
                    if (AndroidVersions.isDebug()) {
                        FentetecSdk.instance.logger.d("ExampleSdk", "Failed to parse CSV event ($csvEvent): ${e.localizedMessage}")
                    }
                }
            }
            return Pair(sessionEvents, customEvents)
        }
    }

    fun migrate(context: Context, appKey: String) {
        val prefs = context.getSharedPreferences(LEGACY_PREFS_NAME, Context.MODE_PRIVATE)

        // The key is the prefix plus appKey, so appKey "abc" reads CARNIVAL_KEY_DEVICE_IDabc; when
        // it is absent, the preferences are left uncleared.
        val deviceId = prefs.getString(LEGACY_PREFS_KEY_DEVICE_ID_PREFIX + appKey, null)
            ?: return

        runBlocking {
            // Migrate device info
            val token = prefs.getString(LEGACY_PREFS_KEY_TOKEN, null)
            // Defaults to -1 when the setting was never saved.
            val legacyNotificationStatus = prefs.getInt(LEGACY_PREFS_KEY_NOTIFICATION_SETTINGS, -1)
            val deviceDao = db.sdkDatabase().deviceDao()
            // Inserting only when no record has this id keeps a rerun from adding the device
            // twice.
            if (deviceDao.getDevice(deviceId) == null) {
                deviceDao.insertDevice(DeviceRecord(legacyNotificationStatus, deviceId, token))
            }

            // Migrate events
            val csvEvents = prefs.getStringSet(LEGACY_PREFS_KEY_CSV_EVENTS_SET, null)

            if (csvEvents == null) {
                // With no stored events, the file is cleared at once; the commit result becomes
                // the runBlocking value and is ignored.
                return@runBlocking prefs.edit().clear().commit()
            }

            val (sessionEvents, customEvents) = splitCsvEvents(csvEvents)

            if (sessionEvents.isNotEmpty()) {
                db.sdkDatabase().sessionEventDao().insertSessionEvents(sessionEvents)
            }

            if (customEvents.isNotEmpty()) {
                db.sdkDatabase().customEventDao().insertCustomEvents(customEvents)
            }

            // Clearing comes only after the inserts, so an exception from a DAO call leaves the
            // legacy data in place.
            prefs.edit().clear().commit()
        }
    }
}
