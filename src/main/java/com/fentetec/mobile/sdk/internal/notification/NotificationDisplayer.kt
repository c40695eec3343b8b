/*
 * Posts SDK notifications and decides whether they are silenced. isSilenced defers to the
 * configured silencer. showNotification builds a NotificationCompat notification from a
 * NotificationBundle, picks its channel, applies extenders and posts it under an ID derived from
 * the bundle. The silencer and the extenders are called while the SDK lock is held.
 */
package com.fentetec.mobile.sdk.internal.notification

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Bundle

import androidx.core.app.NotificationCompat

import com.fentetec.mobile.sdk.NotificationBundle
import com.fentetec.mobile.sdk.NotificationConfig
import com.fentetec.mobile.sdk.NotificationExtender

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

class NotificationDisplayer {

    val listeners = hashSetOf<NotificationDisplayedListener>()
    /**
     * No replay, five buffered events, oldest dropped on overflow, so emitting never suspends.
     */
    val events = MutableSharedFlow<FentetecEvent.NotificationDisplayed>(
            extraBufferCapacity = 5,
            onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    companion object {
        @JvmStatic
        fun isSilenced(context: Context, notificationBundle: Bundle, notificationConfig: NotificationConfig): Boolean {
            // Without a configured silencer nothing is silenced.
            val silencer = notificationConfig.silencer ?: return false
            try {
                FentetecSdk.instance.lock.lock()
                return silencer.isSilent(context, notificationBundle)
            } finally {
                FentetecSdk.instance.lock.unlock()
            }
        }

        @JvmStatic
        fun showNotification(context: Context, bundle: NotificationBundle, notificationExtender: NotificationExtender) {
            // A payload with neither alert text nor title is never posted.
            if (bundle.alert.isNullOrEmpty() && bundle.title.isNullOrEmpty()) {
                return
            }

            val androidNotificationId = bundle.generateAndroidNotificationID()

            val extras = bundle.bundle
            val notificationConfig = FentetecSdk.instance.notificationConfig
            val channelId: String

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Creates the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(notificationConfig.defaultNotificationChannel)

                // Example: a bundle asking for channel promo posts there only if that channel
                // already exists; otherwise, or with no channel requested, it uses
                // channel_default.
                channelId = if (bundle.channelId != null && notificationManager.getNotificationChannel(bundle.channelId!!) != null) bundle.channelId!! else "channel_default"
            } else {
                channelId = "channel_default"
            }

            val builder = NotificationCompat.Builder(context, channelId).setExtras(extras)

            // With extenders configured, the content intent becomes a tap broadcast and the
            // notificationExtender argument is ignored; that argument is applied only when the
            // config has none.
            if (notificationConfig.hasNotificationExtenders()) {
                builder.setContentIntent(NotificationPendingIntents(context, notificationConfig).createTapBroadcast(bundle))
                try {
                    FentetecSdk.instance.lock.lock()
                    for (extender in FentetecSdk.instance.notificationConfig.extenders) {
                        builder.extend(extender)
                    }
                } finally {
                    FentetecSdk.instance.lock.unlock()
                }
            } else {
                builder.extend(notificationExtender)
            }

            // Posting again with the same generated ID replaces the earlier notification instead
            // of adding one.
            notificationManager.notify(androidNotificationId, builder.build())
        }
    }

}
