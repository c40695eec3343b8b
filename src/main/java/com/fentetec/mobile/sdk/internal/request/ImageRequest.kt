package com.fentetec.mobile.sdk.internal.request

/**
 * A request for the image at [url]; [tag] groups requests made for one view.
 */
internal class ImageRequest(val url: String, val tag: Any? = null, val decodeImage: Boolean = true)
