/*
 * Fetches an overlay's image through the SDK cache, stores it on the overlay and shows it, on the
 * main-thread appScope that show launches it in.
 */
package com.fentetec.mobile.sdk.internal.notification

import android.graphics.Bitmap
import com.fentetec.mobile.sdk.internal.request.ImageRequest

internal suspend fun loadBitmap(overlay: InAppOverlay, imageUrl: String) {
    overlay.apply {
        val sdk = FentetecSdk.instance
        bitmap = sdk.cache.fetch(ImageRequest(imageUrl, requestTag)) as Bitmap?
        update(true)
    }
}
