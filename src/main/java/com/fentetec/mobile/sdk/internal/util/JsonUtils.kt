package com.fentetec.mobile.sdk.internal.util

import org.json.JSONException
import org.json.JSONObject

internal object JsonUtils {
    /** The JSON object in [json], or null when it is not one. */
    fun parseObject(json: String): JSONObject? = try {
        JSONObject(json)
    } catch (e: JSONException) {
        null
    }
}
