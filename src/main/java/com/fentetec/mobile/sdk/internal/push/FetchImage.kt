/*
 * Fetches and decodes the image at a URL through the SDK's shared image cache, with no view tag.
 */
package com.fentetec.mobile.sdk.internal.push

import com.fentetec.mobile.sdk.internal.request.ImageRequest
import com.fentetec.mobile.sdk.internal.notification.FentetecSdk

internal suspend fun fetchImage(url: String): Any? {
    return with(FentetecSdk.instance) {
        cache.fetch(ImageRequest(url = url, decodeImage = true))
    }
}
