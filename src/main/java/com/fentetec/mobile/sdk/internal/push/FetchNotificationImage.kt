/*
 * Loads a notification's image as a Bitmap, giving up after five seconds.
 */
package com.fentetec.mobile.sdk.internal.push

import android.graphics.Bitmap
import com.fentetec.mobile.sdk.internal.notification.FentetecSdk
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal suspend fun fetchNotificationImage(url: String): Bitmap? {
    return try {
        // Give up on the image after five seconds
        withTimeout(5000L) {
            fetchImage(url)
        } as Bitmap?
    } catch (e: TimeoutCancellationException) {
        FentetecSdk.instance.logger.e("FentetecMobile", "Timeout retrieving notification image with URL: $url")
        null
    }
}
