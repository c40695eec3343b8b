/*
 * Uploads the given vars for this device as a resumable action, creating the ApiClient lazily from
 * the SDK API key on first run.
 */
package com.fentetec.mobile.sdk.internal.notification

import com.fentetec.mobile.sdk.internal.api.ApiClient

import org.json.JSONObject

internal class VarsSender(private val vars: JSONObject): ResumableAction() {
    override suspend fun execute() {
        // The caller's object is sent nested under a vars key, the key VarsFetcher reads from
        // responses.
        val body = JSONObject().put("vars", vars)

        if (apiService == null) {
            val apiKey = FentetecSdk.instance.apiKey
            if (apiKey.isNullOrEmpty()) {
                throw IllegalArgumentException("API Key was null or empty, please supply a valid API Key")
            }
            apiService = ApiClient(apiKey)
        }
        val service = apiService!!

        with(service.service) {
            val deviceId = deviceId()
            send(deviceId, body)
        }
    }
}
