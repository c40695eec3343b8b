/*
 * Turns broadcast intents from notification taps and action-button taps into SDK events and
 * follow-up launches. handleIntent wraps the extras in a NotificationBundle and attaches any
 * remote-input reply. It then branches on the intent action. Each tap is emitted on a shared flow
 * and passed to registered listeners under the SDK lock. Only after unlocking does it build a
 * pending intent through NotificationPendingIntents and hand it to IntentLauncher.
 */
package com.fentetec.mobile.sdk.internal.notification

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.core.app.RemoteInput

import com.fentetec.mobile.sdk.NotificationBundle
import com.fentetec.mobile.sdk.NotificationCategory
import com.fentetec.mobile.sdk.enums.NotificationActionState
import com.fentetec.mobile.sdk.interfaces.NotificationActionTappedListener
import com.fentetec.mobile.sdk.interfaces.NotificationTappedListener
import com.fentetec.mobile.sdk.model.ActionTapped
import com.fentetec.mobile.sdk.internal.push.NotificationAction
import com.fentetec.mobile.sdk.internal.util.IntentLauncher

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

class NotificationActionHandler(private val context: Context) {
    val tappedListeners = hashSetOf<NotificationTappedListener>()
    val actionListeners = hashSetOf<NotificationActionTappedListener>()
    /**
     * With no replay, collectors see only taps emitted after they subscribe; five events buffer
     * for a slow collector, and tryEmit drops the oldest instead of suspending, so it never blocks
     * the caller.
     */
    val tappedFlow = MutableSharedFlow<Pair<Context, Bundle>>(
            extraBufferCapacity = 5,
            onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val actionFlow = MutableSharedFlow<Triple<Context, Bundle, ActionTapped>>(
            extraBufferCapacity = 5,
            onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    fun handleIntent(intent: Intent) {
        val extras = intent.extras ?: return

        val notificationBundle = NotificationBundle(extras)
        // Inline reply text arrives as remote-input results, which are attached only when present,
        // so a plain tap leaves remoteInputBundle untouched.
        val results = RemoteInput.getResultsFromIntent(intent)
        if (results != null) {
            notificationBundle.remoteInputBundle = results
        }

        when (intent.action) {
            "com.fentetec.mobile.sdk.NOTIFICATION_TAPPED" -> {
                val eventExtras = notificationBundle.bundle
                try {
                    // Listeners run while holding the SDK lock, which NotificationDisplayer also
                    // takes for silencer and extender calls, so a slow listener delays those too.
                    FentetecSdk.instance.lock.lock()
                    tappedFlow.tryEmit(Pair(context, eventExtras))
                    for (listener in tappedListeners) {
                        listener.onNotificationTapped(context, eventExtras)
                    }
                } finally {
                    FentetecSdk.instance.lock.unlock()
                }

                val sdk = FentetecSdk.instance
                val notificationPendingIntents = NotificationPendingIntents(context, sdk.notificationConfig)
                IntentLauncher.launch(notificationPendingIntents.createContentPendingIntent(notificationBundle))
            }
            "com.fentetec.mobile.sdk.NOTIFICATION_ACTION_TAPPED" -> {
                // Action taps lacking a notification ID or a category, or naming a category not in
                // notificationConfig, are dropped with nothing emitted or launched.
                if (notificationBundle.notificationId == null) return

                val category = notificationBundle.category ?: return
                val notificationCategory: NotificationCategory = FentetecSdk.instance.notificationConfig.categories[category] ?: return

                for (notificationAction: NotificationAction in notificationCategory.actions) {
                    // The loop does not stop at the first match, so every action in the category
                    // whose title equals the bundle's action_title string is emitted and launched.
                    if (notificationAction.title == notificationBundle.bundle.getString("action_title")) {
                        val eventExtras = notificationBundle.bundle
                        val actionTapped = ActionTapped(
                                notificationAction.title.toString(),
                                notificationAction.text,
                                if (notificationAction.intent == null) NotificationActionState.ACTION_STATE_FOREGROUND
                                else {
                                    // Actions whose intent targets an Activity run in the foreground
                                    var state = NotificationActionState.ACTION_STATE_BACKGROUND
                                    // Example: a component naming an Activity subclass gives
                                    // FOREGROUND; a non-Activity class, a class not found, or no
                                    // component gives BACKGROUND.
                                    val actionName = notificationAction.intent!!.component?.className
                                    try {
                                        if (actionName != null && Activity::class.java.isAssignableFrom(Class.forName(actionName))) {
                                            state = NotificationActionState.ACTION_STATE_FOREGROUND
                                        }
                                    } catch (ignored: ClassNotFoundException) {}
                                    state
                                }
                        )
                        try {
                            FentetecSdk.instance.lock.lock()
                            actionFlow.tryEmit(Triple(context, eventExtras, actionTapped))
                            for (listener in actionListeners) {
                                listener.onNotificationActionTapped(context, eventExtras, actionTapped.title, actionTapped.category, actionTapped.actionState)
                            }
                        } finally {
                            FentetecSdk.instance.lock.unlock()
                        }

                        val sdk = FentetecSdk.instance
                        val notificationPendingIntents = NotificationPendingIntents(context, sdk.notificationConfig)
                        IntentLauncher.launch(notificationPendingIntents.createActionPendingIntent(notificationBundle, notificationAction))

                        // Only actions without a remote input dismiss the notification, using the
                        // same bundle-derived ID that NotificationDisplayer posts under; reply
                        // actions leave it showing.
                        if (notificationAction.remoteInput == null) {
                            val androidNotificationId = notificationBundle.generateAndroidNotificationID()

                            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                            notificationManager.cancel(androidNotificationId)

                            // From Android 12 apps cannot send CLOSE_SYSTEM_DIALOGS, so the shade
                            // is collapsed this way only on older versions.
                            if (!AndroidVersions.isAndroid12OrLater()) {
                                context.sendBroadcast(Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"))
                            }
                        }
                    }
                }
            }
        }
    }
}
