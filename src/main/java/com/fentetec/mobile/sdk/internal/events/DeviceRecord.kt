package com.fentetec.mobile.sdk.internal.events

/**
 * The device row (table device). notificationsEnabled is -1 until a status is stored.
 */
internal data class DeviceRecord(
    val notificationsEnabled: Int,
    val deviceId: String,
    val token: String?
) {
    constructor(deviceId: String?) : this(-1, requireNotNull(deviceId), null)
}
