package com.fentetec.mobile.sdk.internal.notification

import org.json.JSONObject

/**
 * An analytics event of this device, such as a message impression, posted as [params].
 */
class AnalyticsEvent(val params: JSONObject) : ResumableAction() {
    override suspend fun execute(): JSONObject =
        client().post(getEndpoint() + "/events", params)
}
