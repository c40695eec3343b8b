package com.fentetec.mobile.sdk

import com.fentetec.mobile.sdk.enums.ImpressionType
import com.fentetec.mobile.sdk.internal.notification.FentetecSdk
import com.fentetec.mobile.sdk.internal.notification.InAppMessageCache
import com.fentetec.mobile.sdk.internal.notification.InAppParams
import com.fentetec.mobile.sdk.internal.notification.MessageByIdFetcher
import com.fentetec.mobile.sdk.internal.notification.UnreadCountFetcher
import com.fentetec.mobile.sdk.internal.request.launchRequest
import com.fentetec.mobile.sdk.internal.util.ErrorHandler
import com.fentetec.mobile.sdk.internal.util.SuccessHandler
import com.fentetec.mobile.sdk.model.Message

/**
 * The device's message stream on the backend.
 */
class MessageStream {
    /** Keeps the unread count that the backend last reported. */
    fun setUnreadMessageCount(count: Int) {
        unreadMessageCount = count
    }

    /**
     * Asks the backend for the number of unread messages; [onSuccess] is given it, and
     * [unreadMessageCount] keeps it. Asked once, not retried: a failure goes to [onError] at once.
     */
    @JvmOverloads
    fun fetchUnreadMessageCount(onSuccess: SuccessHandler, onError: ErrorHandler? = null) {
        launchRequest(FentetecSdk.instance.scope, "get_unread_count", UnreadCountFetcher(), onSuccess, onError, delaySeconds = 0)
    }

    /** Tells the backend that [message] was seen, which also marks it read. */
    fun registerMessageImpression(type: ImpressionType, message: Message) {
        val event = InAppParams.buildParams(
            hashMapOf("type" to "impression", "impression_type" to type.code, "message_id" to message.messageID)
        )
        launchRequest(FentetecSdk.instance.scope, "register_impression", event, null, null)
    }

    companion object {
        @Volatile
        @JvmStatic
        var unreadMessageCount = 0
            private set
    }
}

/**
 * The message with this id: the in-app message cache's copy, else the backend's.
 */
suspend fun MessageStream.getMessageResult(messageId: String): Result<Message> =
    InAppMessageCache.message(messageId)?.let { Result.success(it) }
        ?: FentetecSdk.instance.performRequest(MessageByIdFetcher(messageId)).map { it as Message }
