/*
 * Keeps the server's notification permission in step with the device. It compares the current
 * notification status with the value stored in the device row. Only when they differ does it send
 * the new status through `updateDevice` and then save it, so later runs do nothing until the
 * status changes again.
 */
package com.fentetec.mobile.sdk.internal.notification

import androidx.room.CoroutinesRoom
import androidx.room.RoomSQLiteQuery
import androidx.room.util.DBUtil
import com.fentetec.mobile.sdk.internal.dao.DeviceDaoImpl
import com.fentetec.mobile.sdk.internal.dao.GetNotificationsEnabledCallable
import com.fentetec.mobile.sdk.internal.dao.UpdateNotificationsEnabledCallable
import org.json.JSONObject

internal class SyncNotificationsTask : ResumableAction() {

    override suspend fun execute() {
        val deviceStore = loadDevice()
        // This reading is used both for the comparison and for the value saved at the end.
        val oldStatus = NotificationStatusHelper.getNotificationStatus()
        val dao = FentetecSdk.instance.databaseProvider.get().deviceDao() as DeviceDaoImpl
        val query = RoomSQLiteQuery.acquire("SELECT notifications_enabled FROM device LIMIT 1", 0)
        val signal = DBUtil.createCancellationSignal()!!
        val storedStatus = CoroutinesRoom.execute(dao.db, false, signal, GetNotificationsEnabledCallable(dao, query))
        // nothing to sync when the stored status already matches
        if (storedStatus == oldStatus) {
            return
        }

        val payload = JSONObject().apply {
            put("device", JSONObject().apply {
                // The status is read again here rather than reusing `oldStatus`.
                put("notifications_allowed", NotificationStatusHelper.getNotificationStatus())
            })
        }
        updateDevice(deviceStore, payload)
        // Saved only after `updateDevice` returns; if that call throws, the stored value stays the
        // same, so a later run still sees the mismatch.
        CoroutinesRoom.execute(dao.db, true, UpdateNotificationsEnabledCallable(dao, oldStatus))
    }
}
