/*
 * Sends the device's location to the API. The body always carries latitude and longitude, plus
 * city and country when reverse geocoding finds an address. The API client is created lazily from
 * the SDK's API key.
 */
package com.fentetec.mobile.sdk.internal.notification

import android.location.Address
import android.location.Geocoder
import android.location.Location
import com.fentetec.mobile.sdk.internal.api.ApiClient
import com.fentetec.mobile.sdk.internal.util.GeocoderCompat
import org.json.JSONException
import org.json.JSONObject

class PostLocationTask(private val location: Location) : ResumableAction() {
    override suspend fun execute() {
        val json = buildLocationJson()
        // The JSON is built before the key check, so a missing key throws only after geocoding has
        // already run, and before any network call.
        if (apiService == null) {
            val apiKey = FentetecSdk.instance.apiKey
            if (apiKey.isNullOrEmpty()) {
                throw IllegalArgumentException("API Key was null or empty, please supply a valid API Key")
            }
            apiService = ApiClient(apiKey)
        }
        apiService!!.service.postLocation(deviceId(), json)
    }

    internal suspend fun buildLocationJson(): JSONObject {
        val json = JSONObject()
        val context = FentetecSdk.instance.context
        val addresses: List<Address>
        // Reverse geocoding needs a Geocoder backend and a context; without them the location is
        // sent with no city or country.
        if (Geocoder.isPresent() && context != null) {
            addresses = GeocoderCompat.getFromLocation(Geocoder(context), location.latitude, location.longitude, 1)
        } else {
            addresses = emptyList()
        }

        try {
            val locationJson = JSONObject().apply {
                // Coordinates go out as strings, for example 51.5 becomes "51.5".
                put("latitude", location.latitude.toString())
                put("longitude", location.longitude.toString())
                // The city falls back to `subAdminArea` when `locality` is null or empty; `putOpt`
                // leaves out a key whose value is null.
                addresses.takeIf { it.isNotEmpty() }?.first()?.let { address ->
                    putOpt("city", address.locality.takeIf { !it.isNullOrEmpty() } ?: address.subAdminArea)
                    putOpt("country", address.countryName)
                }
            }

            json.put("location", locationJson)

        } catch (e: JSONException) {
            if (AndroidVersions.isDebug()) {
                FentetecSdk.instance.logger.e("PostLocationRunnable", "Failed to build JSON body for location POST: ${e.localizedMessage}")
            }
        }

        return json
    }
}
