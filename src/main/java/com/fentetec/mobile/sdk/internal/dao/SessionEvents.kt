/*
 * Returns the session events read from the DAO, clearing the table only after reading so nothing
 * is lost before return.
 */
package com.fentetec.mobile.sdk.internal.dao

import com.fentetec.mobile.sdk.internal.events.SessionEvent

internal suspend fun readAndClearSessionEvents(dao: SessionEventDao): List<SessionEvent> {
    val events = dao.readSessionEvents()
    dao.deleteAll()
    return events
}
