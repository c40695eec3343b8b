package com.fentetec.mobile.sdk.internal.notification

import android.os.Handler
import android.os.Looper
import android.view.View
import com.fentetec.mobile.sdk.internal.ui.OverlayListener

class OverlayHider(private val overlay: InAppOverlay) : OverlayListener {

    companion object {
        fun removeOverlay(owner: InAppOverlay) {
            if (owner.view.windowToken != null) {
                owner.windowManager.removeView(owner.view)
            }
        }
    }

    override fun hideOverlay() {
        overlay.view.visibility = View.GONE

        Handler(Looper.getMainLooper()).post {
            removeOverlay(overlay)
        }
    }
}
