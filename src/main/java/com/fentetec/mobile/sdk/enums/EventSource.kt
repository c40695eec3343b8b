package com.fentetec.mobile.sdk.enums

/** Where a custom event comes from, stored and sent as its [sourceName]. */
enum class EventSource(val sourceName: String) {
    APP("app");

    companion object {
        /** The source with this name, or null for a null or unknown name. */
        @JvmStatic
        fun fromName(name: String?): EventSource? = values().firstOrNull { it.sourceName == name }
    }
}
