package com.fentetec.mobile.sdk.internal.ui

/** Takes an in-app overlay down. */
interface OverlayListener {
    fun hideOverlay()
}
