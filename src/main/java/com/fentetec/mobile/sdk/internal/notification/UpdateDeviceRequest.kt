package com.fentetec.mobile.sdk.internal.notification

import android.os.Build
import com.fentetec.mobile.sdk.internal.util.PackageInfoUtils.getPackageInfoOrNull
import org.json.JSONObject

/**
 * Registers the device when it has no id yet, then sends what the backend keeps of it.
 */
internal class UpdateDeviceRequest : ResumableAction() {
    override suspend fun execute(): DeviceStore {
        val device = JSONObject().apply {
            put("platform", "android")
            put("os_version", Build.VERSION.RELEASE)
            put("hardware", DeviceStore.hardware)
            putOpt("app_version", FentetecSdk.instance.context?.getPackageInfoOrNull()?.versionName)
            putOpt("token", DeviceStore.loadToken())
        }
        return updateDevice(loadDevice(), JSONObject().put("device", device))
    }
}
