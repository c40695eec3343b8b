package com.fentetec.mobile.sdk.internal.util

import android.location.Address
import android.location.Geocoder
import com.fentetec.mobile.sdk.internal.notification.AndroidVersions
import com.fentetec.mobile.sdk.internal.notification.FentetecSdk
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * Listens to the result from the Geocoder and resumes the given
 * continuation with it (an empty list on error).
 */
class GeocodeContinuationListener(
    private val continuation: CancellableContinuation<List<Address>>
) : Geocoder.GeocodeListener {
    override fun onError(errorMessage: String?) {
        if (AndroidVersions.isDebug()) FentetecSdk.instance.logger.e("FentetecMobile", "Failed to get geocode info from location: $errorMessage")
        // The continuation resumes with an empty list so the waiting coroutine is not left
        // suspended. Callers cannot tell an error from no results.
        continuation.resume(listOf())
    }

    override fun onGeocode(addressList: List<Address>) {
        continuation.resume(addressList)
    }
}
