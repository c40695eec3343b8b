package com.fentetec.mobile.sdk.internal.notification

import com.fentetec.mobile.sdk.internal.util.ErrorHandler
import com.fentetec.mobile.sdk.internal.util.SuccessHandler

/** Hands the registered device on to [DeviceRegistrar]. */
internal object DeviceRegistrarCallback : SuccessHandler {
    override suspend fun onSuccess(value: Any?) {
        DeviceRegistrar.register(value as DeviceStore)
    }
}

/** The settings check needs nothing done on success: the task stored the status itself. */
internal object CheckNotificationSuccessCallback : SuccessHandler {
    override suspend fun onSuccess(value: Any?) {}
}

internal val UpdateDeviceErrorCallback = logError("Failed to update the device")
internal val MessageLoadErrorCallback = logError("Failed to load in-app messages")
internal val NotificationSettingsFailureHandler = logError("Failed to sync notification settings")

private fun logError(what: String) = ErrorHandler {
    FentetecSdk.instance.logger.e("FentetecMobile", "$what: ${it.code} ${it.localizedMessage}")
}
