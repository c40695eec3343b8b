package com.fentetec.mobile.sdk.internal.events

import com.fentetec.mobile.sdk.enums.EventSource
import java.text.ParseException
import java.util.Date

/**
 * Parse a custom event from a CSV string.
 *
 *     custom,<name>,<unix_timestamp>,<source>,<json_vars>
 *
 * source and json_vars can be empty (or even blank/null).
 */
internal object CustomEventParser {
    /**
     * Parse an event
     *
     * @param csv the event string
     * @return the event
     * @throws ParseException if the string is not a valid custom event
     */
    @Throws(ParseException::class)
    fun parse(csv: String): CustomEvent {
        // Kotlin's split keeps trailing empty tokens, so "custom,n,," still counts 4 tokens. Every
        // comma splits, so a comma inside the vars JSON adds tokens and fails the count check.
        val t = csv.split(",".toRegex()).toTypedArray()
        if (t.size < 4 || t.size > 5) {
            throw ParseException("Wrong number of tokens. Found <" + t.size + "> should be either 4 or 5", 0)
        }
        if ("custom" != t[0]) {
            throw ParseException("First token is not 'custom'", 0)
        }

        val vars = if (t.size == 5 && !CsvTokens.isBlankToken(t[4])) t[4] else null
        val source = EventSource.fromName(CsvTokens.tokenOrNull(t, 3))
        // The name is taken as is; an empty name is not rejected.
        val name = t[1]
        // A blank timestamp becomes now in seconds. A non-numeric one throws
        // NumberFormatException, not ParseException.
        val date = if (CsvTokens.isBlankToken(t[2])) Date().time / 1000 else t[2].toLong()

        return CustomEvent(
            date = date,
            name = name,
            source = source,
            vars = vars
        )
    }

}
