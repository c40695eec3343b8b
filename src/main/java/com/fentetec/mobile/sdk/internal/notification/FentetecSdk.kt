/*
 * Holds the SDK-wide state in one mutable object reached through the companion's instance field:
 * configuration, receivers, two coroutine scopes, a logger, the image cache and the database.
 * performRequest runs a ResumableAction on the IO dispatcher and turns every failure other than
 * cancellation into a failed Result holding an HttpError.
 */
package com.fentetec.mobile.sdk.internal.notification

import android.content.Context
import com.fentetec.mobile.sdk.HttpError
import com.fentetec.mobile.sdk.NotificationConfig
import com.fentetec.mobile.sdk.internal.core.Logger
import com.fentetec.mobile.sdk.internal.database.SdkDatabase
import com.fentetec.mobile.sdk.internal.request.ImageCache
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

/**
 * The one shared SDK object. The public start fills it in and publishes it as [instance].
 */
internal class FentetecSdk {
    var context: Context? = null
    var apiKey: String? = null
    var baseUrl: String = DEFAULT_BACKEND_URL
    var disabled = false
    var isStarted = false
    val lock = ReentrantLock()
    var notificationConfig = NotificationConfig()
    var sessionTracker: SessionTracker? = null
    var messageReceiver: InAppReceiver? = null
    var inAppTapReceiver: InAppTapReceiver? = null
    lateinit var notificationActionHandler: NotificationActionHandler
    /**
     * SupervisorJob keeps one failed child from cancelling the other coroutines in this scope, and
     * IO suits blocking network and database work.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Runs on the main thread, which InAppOverlay relies on when it launches loadBitmap here to
     * update its views.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val logger = Logger()
    val cache = ImageCache()
    /**
     * database() must not be called before a database has been stored in this reference.
     */
    val databaseProvider = AtomicReference<SdkDatabase>()

    fun database(): SdkDatabase = databaseProvider.get()

    /**
     * Runs the request once. Any failure comes back as an [HttpError]; one that is not from HTTP
     * has code 0.
     */
    suspend fun performRequest(request: ResumableAction): Result<Any?> = try {
        Result.success(withContext(Dispatchers.IO) { request.execute() })
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpError) {
        Result.failure(e)
    } catch (e: Exception) {
        // For example, an IOException with the message "timeout" becomes HttpError(0, "timeout",
        // e).
        Result.failure(HttpError(0, e.localizedMessage, e))
    }

    companion object {
        const val DEFAULT_BACKEND_URL = "https://api.fentetec.com/"

        @JvmField
        var instance: FentetecSdk = FentetecSdk()
    }
}
