package com.fentetec.mobile.sdk.internal.push

import com.fentetec.mobile.sdk.internal.request.EventRequest
import com.fentetec.mobile.sdk.internal.notification.FentetecSdk

internal suspend fun dispatchEventLambda(event: String): Any? {
    return with(FentetecSdk.instance) {
        cache.fetch(EventRequest(name = event, decodeImage = true))
    }
}
