package com.fentetec.mobile.sdk.internal.notification

import com.fentetec.mobile.sdk.MessageStream
import com.fentetec.mobile.sdk.internal.api.ApiClient
import org.json.JSONException
import org.json.JSONObject

class UnreadCountFetcher : ResumableAction() {
    override suspend fun execute(): Int {
        return try {
            ApiClient(FentetecSdk.instance.apiKey!!).service.getUnreadCount(deviceId())
                .getValue<Int>("unread_count")
                .also {
                    MessageStream().setUnreadMessageCount(it)
                }
        } catch (e: Throwable) {
            FentetecSdk.instance.logger.w("FentetecMobile", "Unable to retrieve unread Message count: $e")
            throw e
        }
    }
}

// Reads the value stored under the key, failing when it is missing or of another type
private inline fun <reified T : Any> JSONObject.getValue(key: String): T {
    val result: Result<T> = try {
        val value = get(key)
        if (value is T) {
            Result.success(value)
        } else {
            val error = "Requested JSON type \"${T::class}\" for key \"$key\" does not match actual \"${value::class}\""
            FentetecSdk.instance.logger.e("FentetecMobile", error)
            Result.failure(IllegalArgumentException(error))
        }
    } catch (e: JSONException) {
        Result.failure(e)
    }
    return result.getOrThrow()
}
