package com.fentetec.mobile.sdk.internal.events

/** The kinds of session event, stored and sent as their [code]. */
internal enum class EventType(val code: String) {
    SESSION_START("session_start"),
    MESSAGE_IN_APP_TAP("message_in_app_tap")
}

internal object EventTypeLookup {
    /** The event type with this code, or null for a null or unknown code. */
    fun fromCode(code: String?): EventType? = EventType.values().firstOrNull { it.code == code }
}
