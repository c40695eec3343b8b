/*
 * Wraps the database's two event DAOs. Saving skips empty lists, and reading drains a table,
 * returning its rows and then deleting them.
 */
package com.fentetec.mobile.sdk.internal.notification

import com.fentetec.mobile.sdk.internal.dao.readAndClearCustomEvents
import com.fentetec.mobile.sdk.internal.dao.readAndClearSessionEvents
import com.fentetec.mobile.sdk.internal.events.CustomEvent
import com.fentetec.mobile.sdk.internal.events.SessionEvent

/**
 * The event queue, kept in the database: events are saved, then read and cleared for sending.
 */
internal class StorageManager {
    /**
     * Being a getter, it fetches whatever database the SDK holds at each call.
     */
    private val database
        get() = FentetecSdk.instance.database()

    suspend fun saveSessionEvents(events: List<SessionEvent>) {
        // An empty list makes no database call at all.
        if (events.isNotEmpty()) database.sessionEventDao().insertSessionEvents(events)
    }

    suspend fun saveCustomEvents(events: List<CustomEvent>) {
        if (events.isNotEmpty()) database.customEventDao().insertCustomEvents(events)
    }

    suspend fun getSessionEvents(): List<SessionEvent> = readAndClearSessionEvents(database.sessionEventDao())

    suspend fun getCustomEvents(): List<CustomEvent> = readAndClearCustomEvents(database.customEventDao())
}
