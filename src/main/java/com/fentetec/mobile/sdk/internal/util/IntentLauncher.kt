package com.fentetec.mobile.sdk.internal.util

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.fentetec.mobile.sdk.internal.notification.FentetecSdk

internal object IntentLauncher {
    /** Sends [pendingIntent]; one that was cancelled meanwhile is logged and dropped. */
    fun launch(pendingIntent: PendingIntent?) {
        try {
            pendingIntent?.send()
        } catch (e: PendingIntent.CanceledException) {
            FentetecSdk.instance.logger.e("FentetecMobile", "Notification intent was cancelled: ${e.localizedMessage}")
        }
    }

    /** The app's launch intent with [bundle] as extras, or null when the app has no launcher activity. */
    fun getDefaultIntent(context: Context, bundle: Bundle): Intent? =
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
            putExtras(bundle)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
}

internal object PendingIntentFlags {
    /** Makes [flags] immutable when they say neither mutable nor immutable, as Android 12 asks. */
    fun adjust(flags: Int): Int =
        if (flags and (PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_IMMUTABLE) == 0) flags or PendingIntent.FLAG_IMMUTABLE else flags
}
