package com.fentetec.mobile.sdk.internal.notification

import org.json.JSONObject
import java.net.URI

object InAppParams {
    fun buildParams(params: HashMap<String, Any?>): AnalyticsEvent {
        val sdk = FentetecSdk.instance
        val session = sdk.sessionTracker
        params["notification_id"] = session?.pendingNotificationRef?.get()
        return AnalyticsEvent(JSONObject(params))
    }

    fun buildImpressionParams(sectionId: String, urls: List<URI>?): AnalyticsEvent {
        return buildParams(
            hashMapOf(
                "section_id" to sectionId,
                "urls" to if (urls.isNullOrEmpty()) {
                    listOf<String>()
                } else {
                    urls.map {
                        it.toString()
                    }
                },
                "type" to "impression"
            )
        )
    }
}
