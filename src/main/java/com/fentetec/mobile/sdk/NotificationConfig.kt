package com.fentetec.mobile.sdk

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat

/**
 * How push notifications are shown and what their taps open.
 */
class NotificationConfig {
    /** Used when a payload names no channel, or one that does not exist. */
    val defaultNotificationChannel by lazy {
        NotificationChannel("channel_default", "Notifications", NotificationManager.IMPORTANCE_DEFAULT)
    }
    val categories = HashMap<String, NotificationCategory>()
    val extenders = mutableListOf<NotificationCompat.Extender>()
    var silencer: Silencer? = null
    /** Opened by a tap instead of the message or the app. */
    var rawContentIntent: Intent? = null
    var contentIntentBuilder: ContentIntentBuilder? = null

    fun hasNotificationExtenders(): Boolean = extenders.isNotEmpty()

    /** Decides that a payload is shown without sound or display. */
    fun interface Silencer {
        fun isSilent(context: Context, bundle: Bundle): Boolean
    }

    /** Builds what a tap opens, or null to leave it to the config. */
    fun interface ContentIntentBuilder {
        fun build(context: Context, bundle: Bundle): PendingIntent?
    }
}
