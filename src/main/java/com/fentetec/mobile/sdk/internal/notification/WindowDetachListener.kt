package com.fentetec.mobile.sdk.internal.notification

import android.view.View

class WindowDetachListener(private val overlay: InAppOverlay) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
    }

    override fun onViewDetachedFromWindow(v: View) {
        overlay.view.takeIf {
            it.windowToken != null
        }?.also {
            overlay.windowManager.removeViewImmediate(it)
        }
    }
}
