/*
 * Stores custom events in the custom_events table, with the steps Room's generated code would take
 * written out by hand. An insertion adapter binds each event's fields in column order, and reads
 * map each row back to a CustomEvent. Writes run in transactions through the DaoSupport helpers,
 * and the delete statement is prepared once and shared.
 */
package com.fentetec.mobile.sdk.internal.dao

import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.util.UUIDUtil
import androidx.sqlite.db.SupportSQLiteStatement
import com.fentetec.mobile.sdk.enums.EventSource
import com.fentetec.mobile.sdk.internal.events.CustomEvent

internal interface CustomEventDao {
    suspend fun readCustomEvents(): List<CustomEvent>
    suspend fun insertCustomEvents(events: List<CustomEvent>)
    suspend fun deleteAll()
}

internal class CustomEventDaoImpl(private val db: RoomDatabase) : CustomEventDao {
    private val insertionAdapter = object : EntityInsertionAdapter<CustomEvent>(db) {
        // INSERT OR REPLACE: an event whose id is already stored replaces that row instead of
        // failing.
        override fun createQuery() =
            "INSERT OR REPLACE INTO `custom_events` (`id`,`date`,`name`,`source`,`vars`) VALUES (?,?,?,?,?)"

        override fun bind(statement: SupportSQLiteStatement, value: CustomEvent) {
            // The UUID id is stored as a blob, and readCustomEvents turns it back with the
            // matching converter.
            statement.bindBlob(1, UUIDUtil.convertUUIDToByte(value.id))
            statement.bindLong(2, value.date)
            statement.bindString(3, value.name)
            // The source is stored by name, and a null source is stored as NULL. On reading, a
            // NULL or unknown name gives a null source.
            statement.bindNullable(4, value.source?.sourceName)
            statement.bindNullable(5, value.vars)
        }
    }
    private val deleteAllStatement = statement(db, "DELETE FROM custom_events")

    /**
     * Returns every row in whatever order SQLite yields, since the query has no ORDER BY. The name
     * column must hold a value, or the !! throws.
     */
    override suspend fun readCustomEvents(): List<CustomEvent> = db.readRows("SELECT * FROM custom_events") { c ->
        CustomEvent(
            id = UUIDUtil.convertByteToUUID(c.getBlob(c.getColumnIndexOrThrow("id"))),
            date = c.getLong(c.getColumnIndexOrThrow("date")),
            name = c.string("name")!!,
            source = EventSource.fromName(c.string("source")),
            vars = c.string("vars")
        )
    }

    override suspend fun insertCustomEvents(events: List<CustomEvent>) = db.write { insertionAdapter.insert(events) }

    override suspend fun deleteAll() = db.write { deleteAllStatement.run() }
}
