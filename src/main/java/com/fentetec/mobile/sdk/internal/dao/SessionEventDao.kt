/*
 * Stores session events in the session_events table through Room. A prepared insert adapter binds
 * each event's fields into eight columns, and reads rebuild events from the cursor by column name.
 * The event type is stored as its code string and the id as UUID bytes, and both writes go through
 * db.write.
 */
package com.fentetec.mobile.sdk.internal.dao

import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.util.UUIDUtil
import androidx.sqlite.db.SupportSQLiteStatement
import com.fentetec.mobile.sdk.internal.events.EventTypeLookup
import com.fentetec.mobile.sdk.internal.events.SessionEvent

internal interface SessionEventDao {
    suspend fun readSessionEvents(): List<SessionEvent>
    suspend fun insertSessionEvents(events: List<SessionEvent>)
    suspend fun deleteAll()
}

internal class RoomSessionEventDao(private val db: RoomDatabase) : SessionEventDao {
    /**
     * INSERT OR REPLACE makes an event whose id is already stored overwrite that row instead of
     * failing, so saving the same list twice still leaves one row per id.
     */
    private val insertionAdapter = object : EntityInsertionAdapter<SessionEvent>(db) {
        override fun createQuery() = "INSERT OR REPLACE INTO `session_events` (`id`,`date`,`code`,`session_hash`," +
            "`notification_id`,`notification_action`,`message_id`,`value`) VALUES (?,?,?,?,?,?,?,?)"

        // Bind indexes 1 to 8 follow the column order written in createQuery, so adding or moving
        // a column means changing both places.
        override fun bind(statement: SupportSQLiteStatement, value: SessionEvent) {
            // The id is stored as a blob, so readSessionEvents must turn it back with
            // convertByteToUUID, and the two conversions have to stay paired.
            statement.bindBlob(1, UUIDUtil.convertUUIDToByte(value.id))
            statement.bindLong(2, value.date)
            statement.bindString(3, value.code.code)
            statement.bindNullable(4, value.session_hash)
            statement.bindNullable(5, value.notification_id)
            statement.bindNullable(6, value.notification_action)
            statement.bindNullable(7, value.message_id)
            // value is a nullable Long. A null is bound as SQL NULL, and the isNull check on read
            // turns it back into null instead of 0.
            value.value?.let { statement.bindLong(8, it) } ?: statement.bindNull(8)
        }
    }
    private val deleteAllStatement = statement(db, "DELETE FROM session_events")

    /** Rows whose code is no longer known are left out. */
    override suspend fun readSessionEvents(): List<SessionEvent> = db.readRows("SELECT * FROM session_events") { c ->
        EventTypeLookup.fromCode(c.string("code"))?.let { code ->
            val value = c.getColumnIndexOrThrow("value")
            SessionEvent(
                id = UUIDUtil.convertByteToUUID(c.getBlob(c.getColumnIndexOrThrow("id"))),
                date = c.getLong(c.getColumnIndexOrThrow("date")),
                code = code,
                session_hash = c.string("session_hash"),
                notification_id = c.string("notification_id"),
                notification_action = c.string("notification_action"),
                message_id = c.string("message_id"),
                value = if (c.isNull(value)) null else c.getLong(value)
            )
        }
    }

    /**
     * The whole list is inserted through the one adapter inside a single db.write call.
     */
    override suspend fun insertSessionEvents(events: List<SessionEvent>) = db.write { insertionAdapter.insert(events) }

    override suspend fun deleteAll() = db.write { deleteAllStatement.run() }
}
