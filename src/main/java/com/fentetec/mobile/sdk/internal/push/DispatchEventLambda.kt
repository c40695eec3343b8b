package com.fentetec.mobile.sdk.internal.push

import com.fentetec.mobile.sdk.internal.request.EventRequest
import com.fentetec.mobile.sdk.internal.notification.FentetecSdk

internal suspend fun dispatchEventLambda(event: String): Any? {
    // Create the shared SDK instance on first use
    if (FentetecSdk.instance == null) {
        FentetecSdk.instance = FentetecSdk()
    }
    // The assertion holds because the instance is created just above whenever it is missing.
    return with(FentetecSdk.instance!!) {
        cache.fetch(EventRequest(name = event, decodeImage = true))
    }
}
