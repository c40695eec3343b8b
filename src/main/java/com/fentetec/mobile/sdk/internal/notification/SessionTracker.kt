/*
 * Follows the foreground activity through lifecycle callbacks and runs the work at session start.
 * Construction registers the tracker with SessionObserver. startSession may refresh the device,
 * then launches the session start job, loads in-app messages unless a notification is pending, and
 * checks notification settings. onActivityStarted attaches the SDK's message and tap receivers to
 * the started activity and registers them with LocalBroadcastManager. Pausing the tracked activity
 * unregisters them. Session and custom events are first stored, then sent by a single delayed
 * flush guarded by an atomic flag.
 */
package com.fentetec.mobile.sdk.internal.notification

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.fentetec.mobile.sdk.internal.SessionObserver
import com.fentetec.mobile.sdk.internal.events.CustomEvent
import com.fentetec.mobile.sdk.internal.events.SessionEvent
import com.fentetec.mobile.sdk.internal.request.launchRequest
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class SessionTracker : Application.ActivityLifecycleCallbacks {
    private val pendingNotification = AtomicReference<String>()
    private val pendingMessage = AtomicReference<String>()

    /**
     * The getters hand out the same AtomicReference objects, so callers can set or clear the
     * pending ids in place.
     */
    val pendingNotificationRef: AtomicReference<String>
        get() = pendingNotification

    val pendingMessageRef: AtomicReference<String>
        get() = pendingMessage

    /**
     * InAppTapReceiver reads this as the session hash for tap events.
     */
    val sessionIdRef = AtomicReference<String>()
    val lastSessionRef = AtomicReference<Session>()
    /**
     * True while a flush is waiting or sending; scheduleSessionFlush owns the flag.
     */
    private val pendingSessionCheck = AtomicBoolean(false)

    private val storageManager = StorageManager()

    /**
     * Null means no activity is tracked. Resume and start set it, and pausing the tracked activity
     * clears it.
     */
    var currentActivity: WeakReference<Activity>? = null
    var sessionListener: SessionListener? = null

    init {
        SessionObserver.observe(this)
    }

    companion object {
        const val TAG = "v3"

        private val instance: FentetecSdk
            get() {
                return FentetecSdk.instance
            }

        @JvmStatic
        fun loadInAppMessages(context: Context?) {
            // A null context is reported only in debug builds, and nothing is fetched.
            if (context == null) {
                if (AndroidVersions.isDebug()) {
                    instance.logger.e(
                        TAG,
                        "Error loading messages on activity launch: Context is null"
                    )
                }
                return
            }
            if (!InAppMessageCache.enabled) {
                return
            }

            // Fetched messages go to a MessageBroadcaster bound to this context.
            launchRequest(
                instance.scope,
                operation = "get_in_app_message",
                request = InAppMessageFetcher(),
                onSuccess = MessageBroadcaster(context),
                onError = MessageLoadErrorCallback
            )
        }
    }

    internal fun startSession() {
        // The device update runs only when the SDK is started and NotificationStatusHelper is not
        // yet initialized. The rest of startSession runs regardless of isStarted.
        if (FentetecSdk.instance.isStarted) {
            if (!NotificationStatusHelper.isInitialized) {
                launchRequest(
                    FentetecSdk.instance.scope,
                    operation = "update_device",
                    request = UpdateDeviceRequest(),
                    onSuccess = DeviceRegistrarCallback,
                    onError = UpdateDeviceErrorCallback
                )
            }
        }

        instance.scope.launch(CoroutineName("session_start")) {
            SessionStartJob(this@SessionTracker).run()
        }

        // A pending notification id skips the in-app message fetch. Otherwise, a null current
        // activity reaches loadInAppMessages as a null context and only produces the debug log.
        if (pendingNotification.get() != null) {
            if (AndroidVersions.isDebug()) {
                // AtomicReference's toString prints the held value, so the log shows the
                // notification id.
                FentetecSdk.instance.logger.d(TAG, "We came from a notification: $pendingNotification")
            }
        } else {
            loadInAppMessages(currentActivity?.get())
        }

        launchRequest(
            instance.scope,
            operation = "check_notification_settings",
            request = SyncNotificationsTask(),
            onSuccess = CheckNotificationSuccessCallback,
            onError = NotificationSettingsFailureHandler
        )
    }

    override fun onActivityPaused(activity: Activity) {
        currentActivity?.let {
            // Only a pause of the tracked activity unregisters the receivers; pausing any other
            // activity changes nothing here.
            if (it.get() == activity) {
                val listener = sessionListener
                if (listener != null) {
                    // The listener must be an SdkSessionListener, or this cast throws.
                    val sdk = (listener as SdkSessionListener).sdk
                    // An IllegalArgumentException from unregistering is ignored, and
                    // currentActivity is still cleared below.
                    try {
                        val context = sdk.context
                        if (context != null) {
                            val broadcastManager = LocalBroadcastManager.getInstance(context)
                            val messageReceiver = sdk.messageReceiver
                            if (messageReceiver != null) {
                                broadcastManager.unregisterReceiver(messageReceiver)
                            }
                            val tapReceiver = sdk.inAppTapReceiver
                            if (tapReceiver != null) {
                                broadcastManager.unregisterReceiver(tapReceiver)
                            }
                        }
                    } catch (exception: IllegalArgumentException) {
                    }
                }
                // The reference is cleared even when no listener is set.
                currentActivity = null
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {
        // Resuming the already tracked activity keeps the existing reference.
        if (currentActivity != null && activity == currentActivity?.get()) return
        currentActivity = WeakReference(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        // Every start re-registers both receivers, even when the activity is already the tracked
        // one.
        if (currentActivity == null || activity != currentActivity?.get()) {
            currentActivity = WeakReference(activity)
        }
        val listener = sessionListener
        if (listener != null) {
            val sdk = (listener as SdkSessionListener).sdk
            val context = sdk.context
            if (context != null) {
                val broadcastManager = LocalBroadcastManager.getInstance(context)
                val messageReceiver = sdk.messageReceiver
                if (messageReceiver != null) {
                    // Each receiver is pointed at the started activity before it is registered, so
                    // it acts on that activity.
                    messageReceiver.activityRef = WeakReference(activity)
                    broadcastManager.registerReceiver(
                        messageReceiver,
                        IntentFilter("com.fentetec.mobile.sdk.MessageIntent")
                    )
                }
                val tapReceiver = sdk.inAppTapReceiver
                if (tapReceiver != null) {
                    tapReceiver.currentActivity = WeakReference(activity)
                    broadcastManager.registerReceiver(
                        tapReceiver,
                        IntentFilter("com.fentetec.mobile.sdk.DISPLAY_STREAM")
                    )
                }
            }
        }
    }

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    /**
     * The event is saved before a flush is scheduled, so a call that finds a flush already pending
     * still leaves its event in storage for a flush to send.
     */
    suspend fun sendEvent(event: SessionEvent) {
        storageManager.saveSessionEvents(listOf(event))
        scheduleSessionFlush()
    }

    internal suspend fun sendDeviceEvent(event: CustomEvent) {
        storageManager.saveCustomEvents(listOf(event))
        scheduleSessionFlush()
    }

    /**
     * Schedules a delayed flush of the event session to ensure delivery of the stored events.
     */
    suspend fun scheduleSessionFlush() {
        // Only one flush runs at a time. Callers that arrive while one is pending return at once
        // without waiting.
        if (!pendingSessionCheck.compareAndSet(false, true)) return

        try {
            // 10 * 1000L is 10,000 ms, so the caller that wins the flag suspends for ten seconds
            // plus the request.
            delay(10 * 1000L)
            instance.performRequest(EventSessionSender(storageManager))
        } finally {
            // The flag is reset in finally, so it is also cleared on cancellation or a failed
            // request and a later call can schedule again.
            pendingSessionCheck.set(false)
        }
    }
}
