package com.fentetec.mobile.sdk.enums

/** Whether a tapped notification action opens the app or runs in the background. */
enum class NotificationActionState {
    ACTION_STATE_FOREGROUND,
    ACTION_STATE_BACKGROUND
}
