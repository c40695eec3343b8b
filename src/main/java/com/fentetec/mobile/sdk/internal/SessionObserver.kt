/*
 * Registers lifecycle callbacks on the SDK's Application that start a session on the tracker each
 * time the app returns to the foreground. A count of started activities and a foreground flag work
 * together. The first resume while the flag is off starts a session, and the flag is cleared only
 * when the count falls to zero.
 */
package com.fentetec.mobile.sdk.internal

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.fentetec.mobile.sdk.internal.notification.FentetecSdk
import com.fentetec.mobile.sdk.internal.notification.SessionTracker

/**
 * Starts a session each time the app comes to the foreground: on the first activity resumed
 * after none was started.
 */
internal object SessionObserver {
    fun observe(tracker: SessionTracker) {
        // Nothing is registered while the SDK has no context or its application context is not an
        // Application.
        val app = FentetecSdk.instance.context?.applicationContext as? Application ?: return
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            private var started = 0
            private var foreground = false

            override fun onActivityStarted(activity: Activity) {
                started++
            }

            override fun onActivityResumed(activity: Activity) {
                if (!foreground) {
                    foreground = true
                    tracker.startSession()
                }
            }

            override fun onActivityStopped(activity: Activity) {
                // Example: A starts (1), B starts (2), A stops (1), so the app stays in the
                // foreground; B stops (0), so the next resume starts a new session.
                if (--started == 0) foreground = false
            }

            override fun onActivityCreated(activity: Activity, bundle: Bundle?) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
