package com.fentetec.mobile.sdk.internal.request

/**
 * A request for the resource at [name] (a URL); [tag] groups requests made for one view.
 */
internal class EventRequest(val name: String, val tag: Any? = null, val decodeImage: Boolean = true)
