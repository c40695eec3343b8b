package com.fentetec.mobile.sdk.internal.notification

import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import kotlinx.coroutines.launch

/**
 * An in-app overlay built from an [InAppNotificationBuilder]: a bar at the top of the activity's
 * window with the image, title and text. Message 2 on [handler] takes it down; so does a tap,
 * through the DISPLAY_STREAM broadcast that the tap sends.
 */
class InAppOverlay(private val builder: InAppNotificationBuilder) {
    val windowManager: WindowManager = builder.activity.windowManager
    val requestTag = Any()
    var bitmap: Bitmap? = null
    var enabled = false
        private set
    private val imageView = ImageView(builder.activity).apply { visibility = View.GONE }
    val view: View = LinearLayout(builder.activity).apply {
        orientation = LinearLayout.HORIZONTAL
        setBackgroundColor(Color.WHITE)
        setPadding(24, 24, 24, 24)
        addView(imageView, LinearLayout.LayoutParams(144, 144))
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 0, 0, 0)
            addView(TextView(context).apply { text = builder.title; setTextColor(Color.BLACK); textSize = 16f })
            addView(TextView(context).apply { text = builder.text; setTextColor(Color.DKGRAY) })
        })
        setOnClickListener(builder.onClick)
    }
    private val receiver = OverlayReceiver(this)
    val handler = Handler(Looper.getMainLooper()) { message ->
        if (message.what == 2 && enabled) {
            enabled = false
            LocalBroadcastManager.getInstance(builder.activity).unregisterReceiver(receiver)
            OverlayHider(this).hideOverlay()
        }
        true
    }

    /** Adds the overlay to the window, counts the impression and loads the image. */
    fun show() {
        val params = WindowManager.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.TOP }
        view.addOnAttachStateChangeListener(WindowDetachListener(this))
        windowManager.addView(view, params)
        enabled = true
        LocalBroadcastManager.getInstance(builder.activity)
            .registerReceiver(receiver, IntentFilter("com.fentetec.mobile.sdk.DISPLAY_STREAM"))
        builder.onImpression(this)
        builder.imageUrl?.let { url ->
            FentetecSdk.instance.appScope.launch {
                // An image that fails to load leaves the overlay without one.
                runCatching { loadBitmap(this@InAppOverlay, url) }
            }
        }
    }

    /** Shows the loaded bitmap, if [visible] and there is one. */
    fun update(visible: Boolean) {
        imageView.setImageBitmap(bitmap)
        imageView.visibility = if (visible && bitmap != null) View.VISIBLE else View.GONE
    }
}
