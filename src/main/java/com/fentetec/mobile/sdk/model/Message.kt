package com.fentetec.mobile.sdk.model

import org.json.JSONObject

/**
 * A message of the stream, as the backend sends it.
 */
class Message(json: JSONObject) {
    val messageID: String = json.getString("id")
    val title: String? = json.optString("title").takeIf { it.isNotEmpty() }
    val text: String? = json.optString("text").takeIf { it.isNotEmpty() }
    val imageURL: String? = json.optString("image_url").takeIf { it.isNotEmpty() }
}
