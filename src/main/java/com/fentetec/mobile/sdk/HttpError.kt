package com.fentetec.mobile.sdk

/**
 * A failed request: [code] is the HTTP status, or 0 when no response was read.
 */
class HttpError(val code: Int, message: String?, cause: Throwable? = null) : Exception(message, cause)
