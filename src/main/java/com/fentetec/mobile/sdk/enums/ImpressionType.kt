package com.fentetec.mobile.sdk.enums

/** How a message was seen, sent with its impression as [code]. */
enum class ImpressionType(val code: String) {
    IMPRESSION_TYPE_IN_APP_VIEW("in_app_view")
}
