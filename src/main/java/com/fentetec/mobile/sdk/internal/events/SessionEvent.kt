/*
 * Models one session event, dated in epoch seconds by default, and writes it to a JSONObject with
 * the date, the code and only those optional fields that are not null.
 */
package com.fentetec.mobile.sdk.internal.events

import org.json.JSONObject
import java.util.Date
import java.util.UUID

/**
 * Session Event data model.
 */
internal data class SessionEvent(
    val id: UUID = UUID.randomUUID(),
    val date: Long = Date().time / 1000,
    val code: EventType,
    val session_hash: String? = null,
    val notification_id: String? = null,
    val notification_action: String? = null,
    val message_id: String? = null,
    val value: Long? = null
) {
    /**
     * Converts a SessionEvent object to a JsonObject
     */
    fun toJson(): JSONObject {
        val data = JSONObject()

        data.put("date", date)
        data.put("code", code.code)

        // Null fields are left out rather than written as JSON null. SessionEventParser turns a
        // blank value into 0L, so value is still written as 0.
        session_hash?.also { data.put("session_hash", it) }
        notification_id?.also { data.put("notification_id", it) }
        notification_action?.also { data.put("notification_action", it) }
        message_id?.also { data.put("message_id", it) }
        value?.also { data.put("value", it) }

        return data
    }
}
