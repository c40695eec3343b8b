/*
 * Replaces the stored device by deleting all device rows before inserting the given record.
 */
package com.fentetec.mobile.sdk.internal.dao

import com.fentetec.mobile.sdk.internal.events.DeviceRecord

internal suspend fun replaceDevice(dao: DeviceDao, device: DeviceRecord) {
    dao.deleteAll()
    dao.insertDevice(device)
}
