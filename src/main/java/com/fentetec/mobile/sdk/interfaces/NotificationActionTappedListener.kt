package com.fentetec.mobile.sdk.interfaces

import android.content.Context
import android.os.Bundle
import com.fentetec.mobile.sdk.enums.NotificationActionState

/** Told when an action button of a notification is tapped. */
fun interface NotificationActionTappedListener {
    fun onNotificationActionTapped(
        context: Context,
        bundle: Bundle,
        title: String,
        category: String,
        actionState: NotificationActionState
    )
}
