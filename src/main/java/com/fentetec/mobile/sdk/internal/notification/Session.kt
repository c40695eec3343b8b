package com.fentetec.mobile.sdk.internal.notification

import com.fentetec.mobile.sdk.internal.events.EventType
import com.fentetec.mobile.sdk.internal.events.SessionEvent
import java.util.UUID

/** One foreground session of the app. */
internal data class Session(val hash: String, val startedAt: Long)

/** Notified of the sessions that SessionTracker runs. */
internal interface SessionListener

/** The listener that gives SessionTracker the SDK whose receivers it registers. */
internal class SdkSessionListener(val sdk: FentetecSdk) : SessionListener

/**
 * Opens a new session and logs its start, with the notification or action that opened the app.
 */
internal class SessionStartJob(private val tracker: SessionTracker) {
    suspend fun run() {
        val session = Session(UUID.randomUUID().toString(), System.currentTimeMillis() / 1000)
        tracker.lastSessionRef.set(session)
        tracker.sessionIdRef.set(session.hash)
        tracker.sendEvent(
            SessionEvent(
                code = EventType.SESSION_START,
                session_hash = session.hash,
                notification_id = tracker.pendingNotificationRef.get(),
                notification_action = tracker.pendingMessageRef.get()
            )
        )
    }
}

/** Queues one session event for the next flush. */
internal class SessionEventJob(private val sdk: FentetecSdk, private val event: SessionEvent) {
    suspend fun run() {
        sdk.sessionTracker?.sendEvent(event)
    }
}
