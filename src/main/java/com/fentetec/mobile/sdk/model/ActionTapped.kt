package com.fentetec.mobile.sdk.model

import com.fentetec.mobile.sdk.enums.NotificationActionState

/** A notification action button that was tapped. */
data class ActionTapped(val title: String, val category: String, val actionState: NotificationActionState)
