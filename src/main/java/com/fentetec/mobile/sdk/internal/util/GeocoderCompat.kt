/*
 * Gives one suspending reverse-geocoding call across Android versions, returning the addresses
 * found or an empty list.
 */
package com.fentetec.mobile.sdk.internal.util

import android.location.Address
import android.location.Geocoder
import com.fentetec.mobile.sdk.internal.notification.AndroidVersions
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

internal object GeocoderCompat {
    /**
     * The addresses at a location, empty when the geocoder finds none or fails. From Android 13
     * the geocoder answers through a listener.
     */
    @Suppress("DEPRECATION")
    suspend fun getFromLocation(geocoder: Geocoder, latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        if (AndroidVersions.isAndroid13OrLater()) {
            // The coroutine stays suspended until the continuation handed to
            // GeocodeContinuationListener is resumed.
            suspendCancellableCoroutine { continuation ->
                geocoder.getFromLocation(latitude, longitude, maxResults, GeocodeContinuationListener(continuation))
            }
        } else {
            // The older call blocks, so it runs on the IO dispatcher.
            withContext(Dispatchers.IO) {
                try {
                    // orEmpty turns a null result into an empty list, and an IOException also
                    // gives an empty list.
                    geocoder.getFromLocation(latitude, longitude, maxResults).orEmpty()
                } catch (e: IOException) {
                    emptyList()
                }
            }
        }
}
