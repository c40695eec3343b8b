package com.fentetec.mobile.sdk.internal.notification

import android.app.Activity
import android.view.View

/**
 * What an in-app overlay shows over [activity], and what it does when seen and tapped.
 */
class InAppNotificationBuilder(val activity: Activity) {
    var title: String? = null
    var text: String? = null
    var imageUrl: String? = null
    var onImpression: (InAppOverlay) -> Unit = {}
    var onClick: (View) -> Unit = {}
}
