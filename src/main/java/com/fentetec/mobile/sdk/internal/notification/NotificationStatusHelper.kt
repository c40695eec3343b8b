package com.fentetec.mobile.sdk.internal.notification

import android.app.NotificationManager
import android.content.Context
import android.os.Build

import androidx.core.app.NotificationManagerCompat

internal object NotificationStatusHelper {
    // Returns 0 when notifications are off, 1 when they are on and 2 when they are on but hidden on the lock screen
    @JvmStatic
    fun getNotificationStatus(): Int {
        // Without an app context the status falls back by OS version: 0 on Android 13 or later, 1
        // on earlier versions.
        val appContext = FentetecSdk.instance.context ?: return if (AndroidVersions.isAndroid13OrLater()) 0 else 1
        val notificationManagerCompat = NotificationManagerCompat.from(appContext)
        if (!notificationManagerCompat.areNotificationsEnabled()) {
            return 0
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return 1
        }

        val notificationManager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        val notificationChannels = notificationManager?.notificationChannels

        // With no channels there is nothing to switch off per channel, and the app-level check has
        // already passed.
        if (notificationChannels.isNullOrEmpty()) {
            return 1
        }

        // Both flags start true and any single channel above the threshold clears them. For
        // example, channels at NONE and MIN give 2, and channels at NONE and LOW give 1.
        var notificationsDisabled = true
        var notificationsLockScreenDisabled = true

        notificationChannels.forEach { loopChannel ->
            // Importance of NotificationManager.IMPORTANCE_NONE means nothing is displayed
            if (loopChannel.importance > NotificationManager.IMPORTANCE_NONE) {
                notificationsDisabled = false
            }
            // Importance of NotificationManager.IMPORTANCE_MIN means nothing is displayed on the lockscreen
            if (loopChannel.importance > NotificationManager.IMPORTANCE_MIN) {
                notificationsLockScreenDisabled = false
            }
        }

        // If all notifications are disabled, the push notifications are disabled
        return if (notificationsDisabled) {
            0
        } else if (notificationsLockScreenDisabled) {
            2
        } else {
            1
        }
    }

    @JvmStatic
    internal fun getInstance(): DeviceStore? {
        return DeviceStore.instance.get()
    }

    @JvmStatic
    val isInitialized: Boolean
        get() = DeviceStore.instance.get() != null
}
