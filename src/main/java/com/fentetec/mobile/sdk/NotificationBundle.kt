package com.fentetec.mobile.sdk

import android.os.Bundle
import com.fentetec.mobile.sdk.internal.util.JsonUtils
import org.json.JSONObject

/**
 * A push notification's payload. [bundle] is the payload itself; the rest are read from it.
 */
class NotificationBundle(val bundle: Bundle) {
    /** The text of an inline reply, when the notification was answered. */
    var remoteInputBundle: Bundle? = null

    val notificationId: String? get() = bundle.getString("notification_id")
    val alert: String? get() = bundle.getString("alert")
    val title: String? get() = bundle.getString("title")
    val category: String? get() = bundle.getString("category")
    val channelId: String? get() = bundle.getString("channel_id")
    val messageIdFromPayload: String? get() = bundle.getString("message_id")
    val deepLink: String? get() = bundle.getString("deep_link")
    val isDeepLinkNotification: Boolean get() = !deepLink.isNullOrEmpty()

    /** The deep links of the action buttons: {action text: {action title: url}}. */
    val actions: JSONObject? get() = bundle.getString("actions")?.let(JsonUtils::parseObject)

    /** The Android id of this notification, the same for every bundle of the same payload. */
    fun generateAndroidNotificationID(): Int = (notificationId ?: messageIdFromPayload ?: "$title|$alert").hashCode()

    /** The request code of the action button [title]. */
    fun generateAndroidNotificationActionID(title: String): Int = "${generateAndroidNotificationID()}|$title".hashCode()
}
