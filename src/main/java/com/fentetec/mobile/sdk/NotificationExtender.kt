package com.fentetec.mobile.sdk

import android.content.Context
import androidx.core.app.NotificationCompat
import com.fentetec.mobile.sdk.internal.notification.FentetecSdk
import com.fentetec.mobile.sdk.internal.notification.NotificationPendingIntents
import com.fentetec.mobile.sdk.internal.push.fetchNotificationImage
import kotlinx.coroutines.runBlocking

/**
 * Fills a notification from its payload: title, text, the app's icon, the payload's image_url
 * picture, the category's action buttons, and taps that go through the SDK.
 * It blocks while the picture loads (5 s at most), so call it off the main thread.
 */
open class NotificationExtender(private val context: Context, private val notificationBundle: NotificationBundle) :
    NotificationCompat.Extender {
    override fun extend(builder: NotificationCompat.Builder): NotificationCompat.Builder {
        val config = FentetecSdk.instance.notificationConfig
        val intents = NotificationPendingIntents(context, config)
        builder.setContentTitle(notificationBundle.title)
            .setContentText(notificationBundle.alert)
            .setSmallIcon(context.applicationInfo.icon)
            .setAutoCancel(true)
            .setContentIntent(intents.createTapBroadcast(notificationBundle))
        notificationBundle.bundle.getString("image_url")?.let { url ->
            runBlocking { runCatching { fetchNotificationImage(url) }.getOrNull() }
        }?.let { builder.setLargeIcon(it).setStyle(NotificationCompat.BigPictureStyle().bigPicture(it)) }
        notificationBundle.category?.let { config.categories[it] }?.actions?.forEach { action ->
            builder.addAction(
                NotificationCompat.Action.Builder(action.icon, action.title, intents.createActionBroadcast(notificationBundle, action))
                    .apply { action.remoteInput?.let { addRemoteInput(it) } }
                    .setSemanticAction(action.semanticAction)
                    .build()
            )
        }
        return builder
    }
}
