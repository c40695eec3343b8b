/*
 * Models one custom event, with an id, a date in epoch seconds (for example 1700000000123 ms
 * becomes 1700000000), a name, an optional source and raw JSON vars text, and turns it into a
 * JSONObject in which the id is never written.
 */
package com.fentetec.mobile.sdk.internal.events

import com.fentetec.mobile.sdk.enums.EventSource
import com.fentetec.mobile.sdk.internal.util.JsonUtils
import org.json.JSONObject
import java.util.Date
import java.util.UUID

/**
 * Custom Event data model.
 */
internal data class CustomEvent(
    val id: UUID = UUID.randomUUID(),
    val date: Long = Date().time / 1000,
    val name: String,
    val source: EventSource? = null,
    val vars: String? = null
) {
    /**
     * Converts a CustomEvent object to a JsonObject
     */
    fun toJson(): JSONObject {
        val data = JSONObject()
        data.put("date", date)
        data.put("name", name)

        source?.sourceName?.also {
            data.put("source", it)
        }

        vars?.also {
            // The vars text goes in as a nested object, not a string, and the key is left out when
            // parsing gives null.
            JsonUtils.parseObject(it)?.also { json ->
                data.put("vars", json)
            }
        }

        return data
    }
}
