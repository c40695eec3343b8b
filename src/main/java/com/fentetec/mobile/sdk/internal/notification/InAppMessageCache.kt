package com.fentetec.mobile.sdk.internal.notification

import com.fentetec.mobile.sdk.interfaces.InAppDisplayListener
import com.fentetec.mobile.sdk.model.Message
import java.util.concurrent.ConcurrentHashMap

/**
 * In-app messages loaded for display, by id, and the switch and listener for showing them.
 */
internal object InAppMessageCache {
    @Volatile
    @JvmStatic
    var enabled = true

    @Volatile
    var displayListener: InAppDisplayListener? = null

    private val messages = ConcurrentHashMap<String, Message>()

    @JvmStatic
    fun cacheMessage(message: Message) {
        messages[message.messageID] = message
    }

    fun message(messageId: String): Message? = messages[messageId]
}

/** Loads the device's next in-app message, or null when there is none. */
internal class InAppMessageFetcher : ResumableAction() {
    override suspend fun execute(): Message? =
        client().get(getEndpoint() + "/in_app_message")
            .optJSONObject("message")?.let { Message(it) }
}
