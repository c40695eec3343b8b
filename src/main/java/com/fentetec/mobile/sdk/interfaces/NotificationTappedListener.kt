package com.fentetec.mobile.sdk.interfaces

import android.content.Context
import android.os.Bundle

/** Told when the body of a notification is tapped, with the notification's payload. */
fun interface NotificationTappedListener {
    fun onNotificationTapped(context: Context, bundle: Bundle)
}
