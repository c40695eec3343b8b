package com.fentetec.mobile.sdk.internal.notification

import java.util.Date
import org.json.JSONArray

/**
 * A typed attribute value of an AttributeMap. [raw] is what is sent to the backend: dates as
 * seconds since the epoch.
 */
internal sealed class AttributeValue(val type: String, val value: Any?) {
    open fun raw(): Any? = value.toRaw()

    /** Values hold no resources, so there is nothing to free. */
    fun release() {}

    protected fun Any?.toRaw(): Any? = if (this is Date) time / 1000 else this
}

internal class ScalarValue(type: String, value: Any) : AttributeValue(type, value)

internal class DateValue(value: Date?) : AttributeValue("date", value)

internal class ArrayValue(type: String, value: ArrayList<*>?) : AttributeValue(type, value) {
    override fun raw(): Any? = (value as ArrayList<*>?)?.let { list -> JSONArray(list.map { it.toRaw() }) }
}
