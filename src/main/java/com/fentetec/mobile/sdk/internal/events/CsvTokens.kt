package com.fentetec.mobile.sdk.internal.events

import android.text.TextUtils

/**
 * Helpers for reading tokens from comma separated event lines.
 */
object CsvTokens {
    /**
     * Return a token at the given index from CSV input, or null if the
     * index is past the end or the token is empty or 'null'.
     *
     * @param t           the tokens
     * @param i           the index
     * @return the value, or null if the value is empty
     */
    fun tokenOrNull(t: Array<String>, i: Int): String? {
        // An index past the end gives null instead of throwing, so optional trailing columns may
        // be left off the line.
        return if (i < t.size && !isBlankToken(t[i])) t[i] else null
    }

    /**
     * Is the given token empty?
     *
     * @param t the token
     * @return true if empty or 'null'
     */
    fun isBlankToken(t: String?): Boolean {
        // The literal text "null" counts as blank, so a serialized null reads the same as an empty
        // column.
        return TextUtils.isEmpty(t) || "null" == t
    }
}
