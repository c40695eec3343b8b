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
 * Try and send a request one to many times (via
 * [ResumableAction.nextDelay], until it returns -1), stopping on a
 * successful response (calling the optionally provided
 * [SuccessHandler]), otherwise calling [ErrorHandler.onError] on errors.
 *
 * @property request  the request
 * @property successHandler the success handler
 * @property errorHandler   the error handler
 */
internal class RetryingSendCoroutine(
    private val request: ResumableAction,
    private val successHandler: SuccessHandler?,
    private val errorHandler: ErrorHandler?
) {
    suspend fun run() {
        if (AndroidVersions.isDebug()) Log.d("FentetecMobile", "Running Coroutine: " + coroutineContext[CoroutineName] + "   Runnable: " + request::class.simpleName)

        // The first attempt is always made before nextDelay is asked.
        var result: Result<Any?> = send()
        notify(result)

        while (true) {
            // nextDelay is consumed before the success check, so even a first-try success calls it
            // once.
            val delay = request.nextDelay()
            // Only -1 ends retrying. Other negative values retry at once, since delay returns
            // immediately for non-positive times.
            if (delay == -1L) break

            if (result.isFailure) delay(delay)
            if (result.isSuccess) break

            result = send()
            // Handlers run on every attempt, so errorHandler may be called once per failed try.
            notify(result)
        }
    }

    private suspend fun send(): Result<Any?> {
        return FentetecSdk.instance.performRequest(request)
    }

    private suspend fun notify(result: Result<Any?>) {
        if (result.isSuccess) {
            successHandler?.onSuccess(result.getOrNull())
        }

        result.exceptionOrNull()?.also {
            errorHandler?.onError(it as HttpError)
        }
    }
}
