/*
 * Looks up this app's own PackageInfo with no extra flags. The flags overload is picked by Android
 * version, and the lookup returns null instead of throwing when the package name is not found.
 */
package com.fentetec.mobile.sdk.internal.util

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import com.fentetec.mobile.sdk.internal.notification.AndroidVersions
import com.fentetec.mobile.sdk.internal.notification.FentetecSdk

internal object PackageInfoUtils {

    /**
     * Get the PackageInfo or null if it's not found
     */
    @Suppress("DEPRECATION")
    fun Context.getPackageInfoOrNull(): PackageInfo? {
        return try {
            // Android 13 and later take the PackageInfoFlags overload. Older versions take the int
            // overload, which is deprecated, hence the suppression.
            if (AndroidVersions.isAndroid13OrLater()) {
                packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                packageManager.getPackageInfo(packageName, 0)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // Logging happens only in debug builds, and callers get null to handle.
            if (AndroidVersions.isDebug()) FentetecSdk.instance.logger.d("FentetecMobile", "Unable to retrieve package info for package $packageName: ${e.localizedMessage}")
            null
        }
    }
}
