/*
 * Declares the Room database at schema version 1 with tables for device records, session events
 * and custom events. Room generates the implementation and the three DAO getters, which the DAO
 * helper functions and LegacyMigrator use to reach each table.
 */
package com.fentetec.mobile.sdk.internal.database

import androidx.room.Database
import androidx.room.RoomDatabase
import com.fentetec.mobile.sdk.internal.dao.CustomEventDao
import com.fentetec.mobile.sdk.internal.dao.DeviceDao
import com.fentetec.mobile.sdk.internal.dao.SessionEventDao
import com.fentetec.mobile.sdk.internal.events.CustomEvent
import com.fentetec.mobile.sdk.internal.events.DeviceRecord
import com.fentetec.mobile.sdk.internal.events.SessionEvent

@Database(
    entities = [DeviceRecord::class, SessionEvent::class, CustomEvent::class],
    version = 1
)
internal abstract class SdkDatabase : RoomDatabase() {
    abstract fun deviceDao(): DeviceDao
    abstract fun sessionEventDao(): SessionEventDao
    abstract fun customEventDao(): CustomEventDao
}
