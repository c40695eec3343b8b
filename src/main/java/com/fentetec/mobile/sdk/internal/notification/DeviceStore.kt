/*
 * Holds per-process device settings in thread-safe containers: a synchronized attribute map and
 * atomic references for the app key, user id, enabled flag and wrapper name and version. The
 * companion object keeps the registered store and reads or writes the device id and token in the
 * device table through Room's coroutine helpers. `register` must run before anything reads
 * `instance`, because the companion only sees the store that was last registered.
 */
package com.fentetec.mobile.sdk.internal.notification

import android.os.Build
import androidx.room.CoroutinesRoom
import androidx.room.RoomSQLiteQuery
import androidx.room.util.DBUtil
import com.fentetec.mobile.sdk.internal.dao.DeviceDaoImpl
import com.fentetec.mobile.sdk.internal.dao.GetDeviceIdCallable
import com.fentetec.mobile.sdk.internal.dao.GetTokenCallable
import com.fentetec.mobile.sdk.internal.dao.UpdateTokenCallable
import com.fentetec.mobile.sdk.internal.events.DeviceRecord
import com.fentetec.mobile.sdk.model.AttributeMap
import java.util.Collections
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class DeviceStore {
    /**
     * Steps that touch the map more than once lock on the map itself, so other code that also
     * locks it never sees a half-finished replace or clear.
     */
    val attributes = Collections.synchronizedMap(HashMap<String, AttributeValue?>())
    val appKey = AtomicReference<String?>()
    val userId = AtomicReference<String?>()
    /**
     * Set once, when the store is built, as the opposite of the SDK's disabled flag; after that
     * only `setEnabled` changes it.
     */
    val enabled = AtomicBoolean(!FentetecSdk.instance.disabled)
    val wrapperName = AtomicReference<String>()
    val wrapperVersion = AtomicReference<String>()

    /**
     * Publishes this store as the shared instance and returns it, so it can be chained after the
     * constructor; a second call replaces the first store.
     */
    fun register(): DeviceStore = apply { instance.set(this) }

    /**
     * True only when `loadDeviceId` returns a non-null, non-empty id.
     */
    internal suspend fun hasDeviceId() = !loadDeviceId().isNullOrEmpty()

    /**
     * Without an API key nothing is written; the message is logged only in debug builds.
     */
    internal suspend fun saveDeviceId(deviceId: String?) {
        val key = FentetecSdk.instance.apiKey
        if (key.isNullOrEmpty()) {
            if (AndroidVersions.isDebug()) {
                FentetecSdk.instance.logger.e("FentetecMobile", "Unable to save device Id '$deviceId' without an App Key")
            }
            return
        }

        val dao = FentetecSdk.instance.database().deviceDao()
        // A row that already has this id is left as it is, so repeated calls with the same id add
        // no duplicate rows.
        val deviceRecord = dao.getDevice(deviceId)
        if (deviceRecord == null) {
            dao.insertDevice(DeviceRecord(deviceId))
        }
    }

    fun putAttribute(key: String, value: AttributeValue?) {
        synchronized(attributes) {
            attributes[key] = value
        }
    }

    /**
     * Clears and fills the map under one lock, so a reader never sees a mix of old and new
     * entries.
     */
    internal fun setAttributes(attributes: AttributeMap) {
            synchronized(this.attributes) {
                this.attributes.clear()
                this.attributes.putAll(attributes.attributes)
            }
    }

    fun clearAttributes() {
        synchronized(attributes) {
            // Each non-null value is released before the map drops it; null values are skipped by
            // the safe call.
            attributes.values.forEach { it?.release() }
            attributes.clear()
        }
    }

    fun setUserId(userId: String?) {
        this.userId.set(userId)
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled.set(enabled)
    }

    fun setAppKey(appKey: String?) {
        this.appKey.set(appKey)
    }

    fun setWrapperName(wrapperName: String) {
        this.wrapperName.set(wrapperName)
    }

    fun setWrapperVersion(wrapperVersion: String) {
        this.wrapperVersion.set(wrapperVersion)
    }

    internal companion object {
        val instance = AtomicReference<DeviceStore>()

        val hardware: String
            get() = Build.HARDWARE

        /**
         * Reads the first row's `device_id` as a cancellable, non-transactional Room read;
         * `GetDeviceIdCallable` maps the result.
         */
        suspend fun loadDeviceId(): String? {
            val dao = FentetecSdk.instance.databaseProvider.get().deviceDao() as DeviceDaoImpl
            // The query has no placeholders, so it takes zero bind arguments.
            val query = RoomSQLiteQuery.acquire("SELECT device_id FROM device LIMIT 1", 0)
            val signal = DBUtil.createCancellationSignal()!!
            return CoroutinesRoom.execute(dao.db, false, signal, GetDeviceIdCallable(dao, query))
        }

        suspend fun loadToken(): String? {
            val dao = FentetecSdk.instance.databaseProvider.get().deviceDao() as DeviceDaoImpl
            val query = RoomSQLiteQuery.acquire("SELECT token FROM device LIMIT 1", 0)
            val signal = DBUtil.createCancellationSignal()!!
            return CoroutinesRoom.execute(dao.db, false, signal, GetTokenCallable(dao, query))
        }

        suspend fun saveToken(token: String?) {
            val dao = FentetecSdk.instance.databaseProvider.get().deviceDao() as DeviceDaoImpl
            // Passing true runs the token update inside a transaction; unlike the reads, it passes
            // no cancellation signal.
            CoroutinesRoom.execute(dao.db, true, UpdateTokenCallable(dao, token))
        }
    }
}
