/*
 * Sends each request on a new HttpURLConnection to the base url plus an endpoint, with the app key
 * header, and returns the response body as JSON. The device methods only build paths under
 * devices/{id}/ and go through get or post, which, like put, all end in call. The base url is read
 * from FentetecSdk.instance on every call, so it must be set before the first request.
 */
package com.fentetec.mobile.sdk.internal.api

import com.fentetec.mobile.sdk.HttpError
import com.fentetec.mobile.sdk.internal.notification.FentetecSdk
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Plain HTTP with JSON bodies against the backend address that the SDK was started with. Every
 * call blocks, so it runs off the main thread; a status outside 2xx throws [HttpError].
 */
class ApiClient(private val apiKey: String) {
    val service: ApiClient
        get() = this

    fun request(deviceId: String): JSONObject = get("devices/$deviceId/vars")

    fun send(deviceId: String, body: JSONObject): JSONObject = post("devices/$deviceId/vars", body)

    fun postLocation(deviceId: String, body: JSONObject): JSONObject = post("devices/$deviceId/location", body)

    fun getMessage(deviceId: String, messageId: String): JSONObject = get("devices/$deviceId/messages/$messageId")

    fun getUnreadCount(deviceId: String): JSONObject = get("devices/$deviceId/messages/unread_count")

    fun get(endpoint: String): JSONObject = call("GET", endpoint, null)

    fun post(endpoint: String, payload: JSONObject): JSONObject = call("POST", endpoint, payload)

    fun put(endpoint: String, payload: JSONObject): JSONObject = call("PUT", endpoint, payload)

    private fun call(method: String, endpoint: String, body: JSONObject?): JSONObject {
        val connection = URL(FentetecSdk.instance.baseUrl.trimEnd('/') + "/" + endpoint).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.setRequestProperty("X-App-Key", apiKey)
            connection.setRequestProperty("Accept", "application/json")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = connection.responseCode
            // Responses outside 2xx are read from errorStream, which can be null; the text is then
            // empty.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            if (code !in 200..299) {
                // Example: a 404 with body nf on a GET throws HttpError(404, "GET devices/x/vars:
                // 404 nf").
                throw HttpError(code, "$method $endpoint: $code $text")
            }
            // A blank 2xx body, such as a 204, becomes an empty object. A body that is not a JSON
            // object makes JSONObject throw.
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally {
            // The connection is disconnected on every path, including when a throw happens.
            connection.disconnect()
        }
    }
}
