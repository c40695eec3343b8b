package com.fentetec.mobile.sdk.internal.util

import com.fentetec.mobile.sdk.HttpError

/** Told the result of a request that succeeded. */
interface SuccessHandler {
    suspend fun onSuccess(value: Any?)
}

/** Told the error of a request that failed. */
fun interface ErrorHandler {
    fun onError(error: HttpError)
}

/** Takes what a request produced, such as the registered device. */
internal interface MessageSink<T> {
    suspend fun register(payload: T)
}
