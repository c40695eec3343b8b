package com.fentetec.mobile.sdk.internal.util

import android.util.Log
import com.fentetec.mobile.sdk.HttpError
import com.fentetec.mobile.sdk.internal.notification.AndroidVersions
import com.fentetec.mobile.sdk.internal.notification.FentetecSdk
import com.fentetec.mobile.sdk.internal.notification.ResumableAction
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.delay
import kotlin.coroutines.coroutineContext

/**
 * Run a [ResumableAction] (in this case some sort of HTTP call) once after the
 * given delay (in seconds) in a coroutine.
 *
 * @property request        the HTTP Request
 * @property delaySeconds   the delay
 * @property successHandler the success handler
 * @property errorHandler   the error handler
 */
internal class DelayedSendCoroutine(
    private val request: ResumableAction,
    private val delaySeconds: Long,
    private val successHandler: SuccessHandler?,
    private val errorHandler: ErrorHandler?
) {
    /**
     * Submit the HttpRequest, pausing for delaySeconds prior
     */
    suspend fun run() {
        if (AndroidVersions.isDebug()) Log.d("FentetecMobile", "Running Coroutine: " + coroutineContext[CoroutineName] + "   Runnable: " + request::class.simpleName)
        // Seconds are turned into milliseconds, e.g. 5 gives 5000. Zero or negative sends at once.
        if (delaySeconds > 0) delay(delaySeconds * 1000)

        // Exactly one handler runs for the single attempt.
        val result = FentetecSdk.instance.performRequest(request)
        if (AndroidVersions.isDebug()) Log.d("FentetecMobile", "Running Coroutine: " + coroutineContext[CoroutineName] + "   Result: $result")

        result.exceptionOrNull()?.also {
            // Failures are assumed to be HttpError; any other exception type makes the cast throw.
            errorHandler?.onError(it as HttpError)
        } ?: run {
            // The success value passed on may be null.
            successHandler?.onSuccess(result.getOrNull())
        }
    }
}
