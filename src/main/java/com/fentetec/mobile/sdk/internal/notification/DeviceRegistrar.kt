/*
 * Acts as a MessageSink for DeviceStore payloads; register only logs the stored device ID at debug
 * level.
 */
package com.fentetec.mobile.sdk.internal.notification

import com.fentetec.mobile.sdk.internal.util.MessageSink

internal object DeviceRegistrar: MessageSink<DeviceStore> {
    override suspend fun register(payload: DeviceStore) {
        FentetecSdk.instance.logger.d("FentetecMobile", "Device Registered with Fentetec Mobile: ${DeviceStore.loadDeviceId()}")
    }
}
