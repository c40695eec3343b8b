package com.fentetec.mobile.sdk.internal

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.fentetec.mobile.sdk.internal.notification.FentetecSdk

/**
 * Takes a notification tap that must start an activity (Android 12 and later) and hands it to
 * NotificationActionHandler; it shows nothing.
 */
class NotificationActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FentetecSdk.instance.notificationActionHandler.handleIntent(intent)
        finish()
    }
}

/** Takes the tap and action broadcasts of notifications and hands them to NotificationActionHandler. */
class NotificationTapReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        FentetecSdk.instance.notificationActionHandler.handleIntent(intent)
    }
}
