/*
 * Keeps the device record in the device table with hand-written Room steps. DeviceDaoImpl inserts
 * or replaces a record, reads one by id and deletes all rows. It leaves db and the two update
 * statements visible so that the Callable classes below can use them. Each Get callable reads the
 * first column of the first row of a query its caller supplies, and gives null for no row or a
 * NULL value. Each Update callable sets the token or the notifications flag.
 */
package com.fentetec.mobile.sdk.internal.dao

import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.sqlite.db.SupportSQLiteStatement
import com.fentetec.mobile.sdk.internal.events.DeviceRecord
import java.util.concurrent.Callable

internal interface DeviceDao {
    /**
     * A null deviceId is bound as NULL, and device_id = NULL matches no row in SQL, so the result
     * is null.
     */
    suspend fun getDevice(deviceId: String?): DeviceRecord?
    suspend fun insertDevice(device: DeviceRecord)
    suspend fun deleteAll()
}

internal class DeviceDaoImpl(val db: RoomDatabase) : DeviceDao {
    private val insertionAdapter = object : EntityInsertionAdapter<DeviceRecord>(db) {
        override fun createQuery() =
            "INSERT OR REPLACE INTO `device` (`device_id`,`token`,`notifications_enabled`) VALUES (?,?,?)"

        override fun bind(statement: SupportSQLiteStatement, value: DeviceRecord) {
            statement.bindString(1, value.deviceId)
            statement.bindNullable(2, value.token)
            // The notifications flag is written as a long and read back with getInt.
            statement.bindLong(3, value.notificationsEnabled.toLong())
        }
    }
    private val deleteAllStatement = statement(db, "DELETE FROM device")
    /**
     * Neither update has a WHERE clause, so each one changes every row in device.
     */
    val updateTokenStatement = statement(db, "UPDATE device SET token = ?")
    val updateNotificationsEnabledStatement = statement(db, "UPDATE device SET notifications_enabled = ?")

    override suspend fun getDevice(deviceId: String?): DeviceRecord? =
        db.readRows("SELECT * FROM device WHERE device_id = ?", deviceId) {
            // The constructor order is notifications_enabled, device_id, token. device_id must
            // hold a value, or the !! throws.
            DeviceRecord(it.getInt(it.getColumnIndexOrThrow("notifications_enabled")), it.string("device_id")!!, it.string("token"))
        }.firstOrNull()

    override suspend fun insertDevice(device: DeviceRecord) = db.write { insertionAdapter.insert(device) }

    override suspend fun deleteAll() = db.write { deleteAllStatement.run() }
}

internal class GetDeviceIdCallable(private val dao: DeviceDaoImpl, private val query: RoomSQLiteQuery) : Callable<String?> {
    /**
     * The query is released after this read, so every call needs a newly acquired query.
     */
    override fun call(): String? = dao.db.readFirst(query) { it.getString(0) }
}

internal class GetTokenCallable(private val dao: DeviceDaoImpl, private val query: RoomSQLiteQuery) : Callable<String?> {
    override fun call(): String? = dao.db.readFirst(query) { it.getString(0) }
}

internal class GetNotificationsEnabledCallable(private val dao: DeviceDaoImpl, private val query: RoomSQLiteQuery) : Callable<Int?> {
    /**
     * A NULL flag column gives null here rather than 0.
     */
    override fun call(): Int? = dao.db.readFirst(query) { it.getInt(0) }
}

internal class UpdateTokenCallable(private val dao: DeviceDaoImpl, private val token: String?) : Callable<Unit> {
    override fun call() = dao.updateTokenStatement.run { it.bindNullable(1, token) }
}

internal class UpdateNotificationsEnabledCallable(private val dao: DeviceDaoImpl, private val status: Int) : Callable<Unit> {
    /**
     * The status is bound as a long, the same way insertDevice writes the flag.
     */
    override fun call() = dao.updateNotificationsEnabledStatement.run { it.bindLong(1, status.toLong()) }
}
