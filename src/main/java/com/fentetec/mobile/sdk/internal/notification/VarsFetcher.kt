/*
 * Fetches this device's vars from the API as a resumable action, creating the ApiClient lazily
 * from the SDK API key and keeping it in apiService for later runs.
 */
package com.fentetec.mobile.sdk.internal.notification

import com.fentetec.mobile.sdk.internal.api.ApiClient

import org.json.JSONObject

internal class VarsFetcher: ResumableAction() {
    override suspend fun execute(): JSONObject? {
        if (apiService == null) {
            val apiKey = FentetecSdk.instance.apiKey
            if (apiKey.isNullOrEmpty()) {
                throw IllegalArgumentException("API Key was null or empty, please supply a valid API Key")
            }
            apiService = ApiClient(apiKey)
        }
        val service = apiService!!

        return with(service.service) {
            val deviceId = deviceId()
            // Yields null when the response has no vars object.
            request(deviceId).optJSONObject("vars")
        }
    }
}
