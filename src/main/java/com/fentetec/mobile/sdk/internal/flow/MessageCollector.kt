package com.fentetec.mobile.sdk.internal.flow

import com.fentetec.mobile.sdk.internal.util.SuccessHandler

/**
 * Takes each message that a request loads; as a request's success handler it is given the
 * request's result.
 */
interface MessageCollector : SuccessHandler {
    suspend fun broadcastMessage(value: Any?): Any?

    override suspend fun onSuccess(value: Any?) {
        broadcastMessage(value)
    }
}
