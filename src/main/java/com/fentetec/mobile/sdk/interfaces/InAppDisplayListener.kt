package com.fentetec.mobile.sdk.interfaces

import com.fentetec.mobile.sdk.model.Message

/** Asked before an in-app message is shown; false keeps it hidden. */
fun interface InAppDisplayListener {
    fun shouldPresentInAppNotification(message: Message): Boolean
}
