/*
 * Reads the custom events from the DAO first, then deletes them all, returning what was read.
 */
package com.fentetec.mobile.sdk.internal.dao

import com.fentetec.mobile.sdk.internal.events.CustomEvent

internal suspend fun readAndClearCustomEvents(dao: CustomEventDao): List<CustomEvent> {
    val events = dao.readCustomEvents()
    dao.deleteAll()
    return events
}
