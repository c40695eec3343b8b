package com.fentetec.mobile.sdk.internal.request

import android.graphics.BitmapFactory
import android.util.LruCache
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The SDK's image cache: loads a resource over HTTP once and keeps the most recent ones.
 */
internal class ImageCache {
    private val cache = LruCache<String, Any>(32)

    /**
     * The decoded Bitmap (or the raw bytes when decodeImage is false); null when the bytes are
     * not an image.
     */
    suspend fun fetch(request: ImageRequest): Any? = cache.get(request.url) ?: withContext(Dispatchers.IO) {
        val bytes = URL(request.url).openStream().use { it.readBytes() }
        val value: Any? = if (request.decodeImage) BitmapFactory.decodeByteArray(bytes, 0, bytes.size) else bytes
        value?.also { cache.put(request.url, it) }
    }
}
