package com.fentetec.mobile.sdk

import android.app.Application
import android.content.Context
import android.location.Location
import androidx.room.Room
import com.fentetec.mobile.sdk.enums.EventSource
import com.fentetec.mobile.sdk.interfaces.InAppDisplayListener
import com.fentetec.mobile.sdk.interfaces.NotificationActionTappedListener
import com.fentetec.mobile.sdk.interfaces.NotificationTappedListener
import com.fentetec.mobile.sdk.internal.database.SdkDatabase
import com.fentetec.mobile.sdk.internal.events.CustomEvent
import com.fentetec.mobile.sdk.internal.migration.DatabaseHolder
import com.fentetec.mobile.sdk.internal.migration.LegacyMigrator
import com.fentetec.mobile.sdk.internal.notification.ActionTappedCollector
import com.fentetec.mobile.sdk.internal.notification.AttributeUpdate
import com.fentetec.mobile.sdk.internal.notification.FentetecSdk
import com.fentetec.mobile.sdk.internal.notification.InAppMessageCache
import com.fentetec.mobile.sdk.internal.notification.InAppReceiver
import com.fentetec.mobile.sdk.internal.notification.InAppTapReceiver
import com.fentetec.mobile.sdk.internal.notification.NotificationActionHandler
import com.fentetec.mobile.sdk.internal.notification.NotificationTappedCollector
import com.fentetec.mobile.sdk.internal.notification.PostLocationTask
import com.fentetec.mobile.sdk.internal.notification.ResumableAction
import com.fentetec.mobile.sdk.internal.notification.SdkSessionListener
import com.fentetec.mobile.sdk.internal.notification.SessionTracker
import com.fentetec.mobile.sdk.internal.notification.UserIdUpdater
import com.fentetec.mobile.sdk.internal.notification.VarsFetcher
import com.fentetec.mobile.sdk.internal.notification.VarsSender
import com.fentetec.mobile.sdk.internal.request.launchRequest
import com.fentetec.mobile.sdk.internal.util.ErrorHandler
import com.fentetec.mobile.sdk.internal.util.SuccessHandler
import com.fentetec.mobile.sdk.model.AttributeMap
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The SDK's public calls. An app calls [start] once, from its Application.onCreate.
 */
object FentetecMobile {
    /**
     * Starts the SDK for the app [appKey], talking to the backend at [backendUrl].
     */
    @JvmStatic
    @JvmOverloads
    fun start(context: Context, appKey: String, backendUrl: String = FentetecSdk.DEFAULT_BACKEND_URL) {
        val app = context.applicationContext as Application
        val sdk = FentetecSdk().apply {
            this.context = app
            apiKey = appKey
            baseUrl = backendUrl
        }
        FentetecSdk.instance = sdk

        val database = Room.databaseBuilder(app, SdkDatabase::class.java, "fentetec_sdk.db").build()
        sdk.databaseProvider.set(database)
        LegacyMigrator(DatabaseHolder { database }).migrate(app, appKey)

        val tracker = SessionTracker()
        tracker.sessionListener = SdkSessionListener(sdk)
        sdk.sessionTracker = tracker
        app.registerActivityLifecycleCallbacks(tracker)
        sdk.messageReceiver = InAppReceiver()
        sdk.inAppTapReceiver = InAppTapReceiver()

        // Collecting starts at once, so no tap after the start is missed.
        val handler = NotificationActionHandler(app)
        sdk.notificationActionHandler = handler
        sdk.scope.launch(start = CoroutineStart.UNDISPATCHED) { handler.tappedFlow.collect(NotificationTappedCollector(tracker)) }
        sdk.scope.launch(start = CoroutineStart.UNDISPATCHED) { handler.actionFlow.collect(ActionTappedCollector(tracker)) }
        sdk.isStarted = true
    }

    /** Sets the device's custom attributes, merged or replaced as the map's merge rule says. */
    @JvmStatic
    @JvmOverloads
    fun setAttributes(attributes: AttributeMap, onError: ErrorHandler? = null) =
        send("set_attributes", AttributeUpdate(attributes), null, onError)

    @JvmStatic
    @JvmOverloads
    fun setUserId(userId: String?, onError: ErrorHandler? = null) = send("set_user_id", UserIdUpdater(userId), null, onError)

    @JvmStatic
    @JvmOverloads
    fun setProfileVars(vars: JSONObject, onError: ErrorHandler? = null) = send("set_profile_vars", VarsSender(vars), null, onError)

    /**
     * Reads the profile vars; [onSuccess] is given the vars object, or null when there are none.
     * A read is sent once, not retried: a failure goes to [onError] at once.
     */
    @JvmStatic
    @JvmOverloads
    fun getProfileVars(onSuccess: SuccessHandler, onError: ErrorHandler? = null) {
        launchRequest(FentetecSdk.instance.scope, "get_profile_vars", VarsFetcher(), onSuccess, onError, delaySeconds = 0)
    }

    /** Sends the device's location, with the city and country that the Geocoder finds for it. */
    @JvmStatic
    @JvmOverloads
    fun updateLocation(location: Location, onError: ErrorHandler? = null) =
        send("update_location", PostLocationTask(location), null, onError)

    /** Logs a custom event; it goes out with the session's next batch of events. */
    @JvmStatic
    @JvmOverloads
    fun logEvent(name: String, vars: JSONObject? = null) {
        val sdk = FentetecSdk.instance
        sdk.scope.launch {
            sdk.sessionTracker?.sendDeviceEvent(CustomEvent(name = name, source = EventSource.APP, vars = vars?.toString()))
        }
    }

    /**
     * Sets how push notifications are shown and what their taps open: the categories with their
     * action buttons, the silencer, the extenders and the content intent. Call it after [start].
     */
    @JvmStatic
    fun setNotificationConfig(config: NotificationConfig) {
        FentetecSdk.instance.notificationConfig = config
    }

    /** [listener] is told of each tap on a notification's body. Call it after [start]. */
    @JvmStatic
    fun addNotificationTappedListener(listener: NotificationTappedListener) {
        FentetecSdk.instance.notificationActionHandler.tappedListeners.add(listener)
    }

    /** [listener] is told of each tap on a notification's action button. Call it after [start]. */
    @JvmStatic
    fun addNotificationActionTappedListener(listener: NotificationActionTappedListener) {
        FentetecSdk.instance.notificationActionHandler.actionListeners.add(listener)
    }

    /** Turns the showing of in-app messages on or off; it is on until this turns it off. */
    @JvmStatic
    fun setInAppMessagesEnabled(enabled: Boolean) {
        InAppMessageCache.enabled = enabled
    }

    /** [listener] is asked before each in-app message is shown, and can keep it hidden; null asks none. */
    @JvmStatic
    fun setInAppDisplayListener(listener: InAppDisplayListener?) {
        InAppMessageCache.displayListener = listener
    }

    private fun send(operation: String, request: ResumableAction, onSuccess: SuccessHandler?, onError: ErrorHandler?) {
        launchRequest(FentetecSdk.instance.scope, operation, request, onSuccess, onError)
    }
}
