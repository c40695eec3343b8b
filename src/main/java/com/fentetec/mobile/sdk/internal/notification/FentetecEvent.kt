package com.fentetec.mobile.sdk.internal.notification

import android.os.Bundle

/** Events that the SDK publishes on its flows. */
sealed class FentetecEvent {
    class NotificationDisplayed(val bundle: Bundle) : FentetecEvent()
}

/** Told of the notifications that NotificationDisplayer shows. */
interface NotificationDisplayedListener
