/*
 * Reacts to in-app message taps that arrive as local broadcasts. onReceive needs a live activity
 * in currentActivity and a message id extra. It logs a MESSAGE_IN_APP_TAP session event in the SDK
 * scope and then calls launchAction with the broadcast's extras. launchAction chooses either the
 * configured raw content intent or the message activity intent for that id. It then resolves the
 * component's class by reflection and starts it as a service, activity or broadcast according to
 * that class's type.
 */
package com.fentetec.mobile.sdk.internal.notification

import android.app.Activity
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.fentetec.mobile.sdk.MessageActivity
import com.fentetec.mobile.sdk.NotificationConfig
import com.fentetec.mobile.sdk.internal.events.EventType
import com.fentetec.mobile.sdk.internal.events.SessionEvent
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.launch

class InAppTapReceiver : BroadcastReceiver() {
    /**
     * The getter reads FentetecSdk.instance on every access, so the receiver always uses whatever
     * singleton is current at call time.
     */
    private val sdk: FentetecSdk
        get() {
            return FentetecSdk.instance
        }

    /**
     * Holding the activity weakly means the receiver does not keep it alive. It stays empty until
     * assigned, and while it is empty every broadcast is ignored.
     */
    var currentActivity: WeakReference<Activity> = WeakReference(null)

    override fun onReceive(context: Context, intent: Intent) {
        // Both guards return silently: without an activity or a message id, no tap event is logged
        // and nothing is launched.
        val activity = currentActivity.get() ?: return
        val messageId = intent.getStringExtra("com.fentetec.mobile.sdk.MESSAGE_ID") ?: return
        // session_hash is null when the SDK has no session tracker or no session id has been set
        // yet.
        val messageEvent = SessionEvent(
            code = EventType.MESSAGE_IN_APP_TAP,
            session_hash = sdk.sessionTracker?.sessionIdRef?.get(),
            message_id = messageId
        )

        // The event is logged asynchronously, and the launch below does not wait for it.
        sdk.scope.launch(CoroutineName("log_session_event")) {
            SessionEventJob(sdk, messageEvent).run()
        }

        val extras = intent.extras
        launchAction(activity, extras, sdk.notificationConfig, messageId)
    }

    companion object {
        /**
         * Launches the configured content intent, or the message activity for the given message,
         * as a service, activity or broadcast depending on the class it targets.
         * @param context the activity context
         * @param extras the [Bundle] of data
         * @param config the notification config providing the content intent
         * @param messageId the id of the tapped message
         */
        @JvmStatic
        internal fun launchAction(
            context: Activity,
            extras: Bundle?,
            config: NotificationConfig,
            messageId: String
        ) {
            val intent = when {
                // The custom intent receives a copy of the broadcast extras but gets no extra
                // flags.
                config.rawContentIntent != null -> Intent(config.rawContentIntent).apply {
                    if (extras != null) putExtras(extras)
                }
                else -> MessageActivity.intentForMessage(context, extras, messageId).apply {
                    // FLAG_ACTIVITY_NEW_TASK is added only to the message activity intent.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }

            // An intent with no explicit component yields a null class, and then nothing is
            // launched at all.
            val clazz: Class<*>? = intent.component?.let {
                try {
                    Class.forName(it.className)
                } catch (exception: ClassNotFoundException) {
                    // A class that cannot be loaded is logged, and the launch is skipped instead
                    // of failing.
                    FentetecSdk.instance.logger.e(
                        "FentetecMobile",
                        "Failed to find class \"${it.className}\" while building Intent from " +
                                "In-App Notification interaction."
                    )
                    null
                }
            }

            if (clazz != null) when {
                Service::class.java.isAssignableFrom(clazz) -> {
                    context.startService(intent)
                }
                Activity::class.java.isAssignableFrom(clazz) -> {
                    context.startActivity(intent)
                }
                BroadcastReceiver::class.java.isAssignableFrom(clazz) -> {
                    context.sendBroadcast(intent)
                }
                else -> {
                    // This fires for an explicit component that is not a Service, Activity or
                    // BroadcastReceiver. onReceive does not catch it, so it propagates out of the
                    // receiver.
                    throw IllegalArgumentException(
                        "All Intents used in notification actions should be explicitly defined " +
                                "with a Service, Activity, or BroadcastReceiver class"
                    )
                }
            }
        }
    }
}
