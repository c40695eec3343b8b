package com.fentetec.mobile.sdk.internal.notification

import android.app.Activity
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import com.fentetec.mobile.sdk.NotificationBundle
import com.fentetec.mobile.sdk.internal.push.NotificationAction
import com.fentetec.mobile.sdk.internal.util.PendingIntentFlags

/**
 * The PendingIntent of an action button's own intent, with the payload as extras: started as an
 * activity, a service or a broadcast after the class that it names.
 */
internal class NotificationActionIntents(
    context: Context,
    notificationBundle: NotificationBundle,
    action: NotificationAction
) {
    val pendingIntent: PendingIntent? = action.intent?.let { actionIntent ->
        val intent = Intent(actionIntent).putExtras(notificationBundle.bundle)
        val requestCode = notificationBundle.generateAndroidNotificationActionID(action.title.toString())
        // An action that takes a reply needs a mutable intent to carry it.
        val flags = if (action.remoteInput != null) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntentFlags.adjust(PendingIntent.FLAG_UPDATE_CURRENT)
        }
        val clazz = intent.component?.className?.let { runCatching { Class.forName(it) }.getOrNull() }
        when {
            clazz != null && Activity::class.java.isAssignableFrom(clazz) ->
                PendingIntent.getActivity(context, requestCode, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), flags)
            clazz != null && Service::class.java.isAssignableFrom(clazz) ->
                PendingIntent.getService(context, requestCode, intent, flags)
            else -> PendingIntent.getBroadcast(context, requestCode, intent, flags)
        }
    }
}
