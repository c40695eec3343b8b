package com.fentetec.mobile.sdk.internal.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class OverlayReceiver(private val overlay: InAppOverlay) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        overlay.takeIf {
            it.enabled
        }?.also {
            it.handler.apply {
                // Message 2 hides the overlay
                removeMessages(2)

                sendEmptyMessage(2)
            }
        }
    }
}
