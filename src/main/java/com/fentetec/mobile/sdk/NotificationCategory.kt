package com.fentetec.mobile.sdk

import android.content.Intent
import androidx.core.app.RemoteInput
import com.fentetec.mobile.sdk.internal.push.NotificationAction

/** A notification category: the action buttons that notifications of this category show. */
class NotificationCategory(val name: String) {
    internal val actions = linkedSetOf<NotificationAction>()

    /**
     * Adds a button titled [title] that launches [intent] (null: what a tap on the notification
     * opens). [text] is the action's key: listeners are given it, and a payload's actions can map
     * it to a deep link. A [remoteInput] lets the user type a reply on the button.
     */
    @JvmOverloads
    fun addAction(title: CharSequence, text: String, intent: Intent?, remoteInput: RemoteInput? = null) {
        actions.add(NotificationAction().also {
            it.title = title
            it.text = text
            it.intent = intent
            it.remoteInput = remoteInput
        })
    }
}
