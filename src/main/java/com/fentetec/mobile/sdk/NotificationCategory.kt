package com.fentetec.mobile.sdk

import com.fentetec.mobile.sdk.internal.push.NotificationAction

/** A notification category: the action buttons that notifications of this category show. */
class NotificationCategory(val name: String) {
    internal val actions = linkedSetOf<NotificationAction>()
}
