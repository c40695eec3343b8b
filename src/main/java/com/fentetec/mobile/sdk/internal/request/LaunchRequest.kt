package com.fentetec.mobile.sdk.internal.request

import com.fentetec.mobile.sdk.internal.notification.ResumableAction
import com.fentetec.mobile.sdk.internal.util.DelayedSendCoroutine
import com.fentetec.mobile.sdk.internal.util.ErrorHandler
import com.fentetec.mobile.sdk.internal.util.RetryingSendCoroutine
import com.fentetec.mobile.sdk.internal.util.SuccessHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Runs [request] in [scope] under the name [operation]: tried again as its nextDelay says, or,
 * given [delaySeconds], sent once after that delay.
 */
internal fun launchRequest(
    scope: CoroutineScope,
    operation: String,
    request: ResumableAction,
    onSuccess: SuccessHandler?,
    onError: ErrorHandler?,
    delaySeconds: Long? = null
): Job = scope.launch(CoroutineName(operation)) {
    if (delaySeconds == null) {
        RetryingSendCoroutine(request, onSuccess, onError).run()
    } else {
        DelayedSendCoroutine(request, delaySeconds, onSuccess, onError).run()
    }
}
