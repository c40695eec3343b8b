/*
 * Holds one notification action's title, text, intent, optional reply input, icon and semantic
 * action, compared and hashed by title alone.
 */
package com.fentetec.mobile.sdk.internal.push

import android.content.Intent
import androidx.core.app.RemoteInput

internal class NotificationAction {
    var title: CharSequence = ""
    var text: String = ""
    var intent: Intent? = null
    var remoteInput: RemoteInput? = null
    var icon: Int = 0
    var semanticAction: Int = 0

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }

        return when (other) {
            !is NotificationAction -> false
            else -> title == other.title
        }
    }

    /**
     * Depends only on title, matching equals, so actions with equal titles but different intents
     * hash alike.
     */
    override fun hashCode(): Int =
        770 + title.hashCode()
}
