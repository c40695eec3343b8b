package com.fentetec.mobile.sdk.internal.notification

import com.fentetec.mobile.sdk.model.Message
import com.fentetec.mobile.sdk.internal.api.ApiClient
import org.json.JSONException
import org.json.JSONObject

class MessageByIdFetcher(private val messageId: String) : ResumableAction() {

    override suspend fun execute(): Message {
        val api = ApiClient(FentetecSdk.instance.apiKey!!).service
        val identifier = deviceId()
        val json = api.getMessage(identifier, messageId)

        return Message(json.getValue<JSONObject>("message"))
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
