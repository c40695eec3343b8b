package com.fentetec.mobile.sdk.internal.events

import java.text.ParseException
import java.util.Date

/**
 * Parse a SessionEvent from a CSV string.
 *
 *     session,<event_code>,<unix_timestamp>,<value>,[message_id],[notification_id],<session_hash>,[notification_action]
 *
 * value, message_id, notification_id, and notification_action can be
 * empty (or even blank/null).
 */
internal object SessionEventParser {
    /**
     * Parse a Session Event
     *
     * @param csv the event string
     * @return the event
     * @throws ParseException if the string is not a valid session event
     */
    @Throws(ParseException::class)
    fun parse(csv: String): SessionEvent {
        // Trailing empty tokens are kept, so a line ending in a comma still counts its last empty
        // column. Leaving notification_action off entirely gives 7 tokens.
        val t = csv.split(",").toTypedArray()
        if (t.size < 7 || t.size > 8) {
            throw ParseException("Wrong number of tokens. Found <" + t.size + "> should be 7 or 8", 0)
        }
        if ("session" != t[0]) {
            throw ParseException("First token is not 'session'", 0)
        }

        // A blank code, or one EventTypeLookup cannot resolve, rejects the whole line with error
        // offset 1.
        val code = EventTypeLookup.fromCode(CsvTokens.tokenOrNull(t, 1))
            ?: throw ParseException("Invalid Session Event Code", 1)

        // Milliseconds to seconds, e.g. 12345678 ms gives 12345.
        val date = if (CsvTokens.isBlankToken(t[2])) Date().time / 1000 else t[2].toLong()
        // A blank value becomes 0, not null, so the JSON always carries a value.
        val value = if (CsvTokens.isBlankToken(t[3])) 0L else t[3].toLong()
        val messageId = CsvTokens.tokenOrNull(t, 4)
        val notificationId = CsvTokens.tokenOrNull(t, 5)
        // Hash is required: blank or "null" rejects the line.
        val hash = CsvTokens.tokenOrNull(t, 6) ?: throw ParseException("Session Hash is missing", 6)
        val notificationAction = CsvTokens.tokenOrNull(t, 7)

        return SessionEvent(
            date = date,
            code = code,
            session_hash = hash,
            notification_id = notificationId,
            notification_action = notificationAction,
            message_id = messageId,
            value = value
        )
    }

}
