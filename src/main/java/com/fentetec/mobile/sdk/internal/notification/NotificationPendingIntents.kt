/*
 * Builds the PendingIntents used for notification content taps and action buttons.
 * createContentPendingIntent chooses the tap target, and createActionPendingIntent chooses an
 * action's target, falling back to the content target. createTapBroadcast and
 * createActionBroadcast wrap taps in broadcasts limited to this package. On Android 12 and later,
 * when the chosen target is an activity, they instead call createActivityIntent, which targets
 * NotificationActivity. A single TaskStackBuilder per instance is shared by every branch that
 * builds a back stack.
 */
package com.fentetec.mobile.sdk.internal.notification

import android.app.Activity
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import androidx.core.app.TaskStackBuilder
import com.fentetec.mobile.sdk.MessageActivity
import com.fentetec.mobile.sdk.NotificationBundle
import com.fentetec.mobile.sdk.NotificationConfig
import com.fentetec.mobile.sdk.enums.NotificationActionState
import com.fentetec.mobile.sdk.internal.NotificationActivity
import com.fentetec.mobile.sdk.internal.push.NotificationAction
import com.fentetec.mobile.sdk.internal.util.IntentLauncher
import com.fentetec.mobile.sdk.internal.util.PendingIntentFlags

internal class NotificationPendingIntents(
  private val context: Context,
  private val notificationConfig: NotificationConfig,
) {
  private val intentFactory = IntentLauncher
  /**
   * Created once per instance and never cleared here. Each stack-building branch appends with
   * addNextIntent, so intents added by earlier calls stay in the stack.
   */
  private val taskStackBuilder: TaskStackBuilder = TaskStackBuilder.create(context)

  private val pendingIntentFlags =
    PendingIntentFlags.adjust(PendingIntent.FLAG_UPDATE_CURRENT)

  /**
   * Generate the PendingIntent for notification content
   */
  internal fun createContentPendingIntent(notificationBundle: NotificationBundle): PendingIntent? {
    val messageId = notificationBundle.messageIdFromPayload
    val contentIntent = notificationConfig.rawContentIntent
    val bundle = notificationBundle.bundle

    // Precedence: a flagged deep link with a non-null URL comes first. Next is a non-null result
    // from contentIntentBuilder, then the configured rawContentIntent, then MessageActivity for a
    // usable message id. Last is the app's default intent, which gives null when getDefaultIntent
    // returns null.
    return when {
      // Deep Link Payload
      notificationBundle.isDeepLinkNotification && notificationBundle.deepLink != null -> {
        val intent = Intent().apply {
          putExtras(bundle)
          action = Intent.ACTION_VIEW
          data = Uri.parse(notificationBundle.deepLink!!)
          addFlags(Intent.FLAG_FROM_BACKGROUND)
        }

        // Masking keeps the low 28 bits, so the code is non-negative and fits in an Int; for
        // example, 0x123456789 becomes 0x3456789.
        val requestCode = (System.currentTimeMillis() and 0xfffffffL).toInt()

        // The default intent goes below the deep link in the back stack when one exists.
        intentFactory.getDefaultIntent(context, bundle)?.let {
          taskStackBuilder.addNextIntent(it)
        }

        taskStackBuilder.addNextIntent(intent)
        taskStackBuilder.getPendingIntent(requestCode, PendingIntentFlags.adjust(PendingIntent.FLAG_UPDATE_CURRENT))
      }

      // Custom Intent Builder
      else -> notificationConfig.contentIntentBuilder?.build(context, bundle) ?: when {
        // Custom Content Intent
        contentIntent != null -> {
          if (!TextUtils.isEmpty(messageId)) {
            bundle.putString(EXTRA_MESSAGE_ID, messageId)
          }
          createPendingIntentForIntent(contentIntent, bundle)
        }

        // Default Message Activity
        !messageId.isNullOrEmpty() && "null" != messageId -> {
          bundle.putString(EXTRA_MESSAGE_ID, messageId)
          val intent = MessageActivity.intentForMessage(context, bundle, messageId)
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

          val requestCode = (System.currentTimeMillis() and 0xfffffffL).toInt()

          intentFactory.getDefaultIntent(context, bundle)?.let {
            taskStackBuilder.addNextIntent(it)
          }

          taskStackBuilder.addNextIntent(intent)
          taskStackBuilder.getPendingIntent(requestCode, PendingIntentFlags.adjust(PendingIntent.FLAG_UPDATE_CURRENT))
        }

        // Launch Intent
        else -> {
          val intent = intentFactory.getDefaultIntent(context, bundle)
          intent?.let { createPendingIntentForIntent(it, bundle) }
        }
      }
    }
  }


  internal fun createTapBroadcast(
    notificationBundle: NotificationBundle
  ): PendingIntent {
    // createContentPendingIntent is called here only to test isActivity. Its stack-building
    // branches still append to taskStackBuilder as a side effect.
    if (AndroidVersions.isAndroid12OrLater()) {
      val pendingIntent = createContentPendingIntent(notificationBundle)
      if (pendingIntent != null && pendingIntent.isActivity) {
        return createActivityIntent(notificationBundle, null)
      }
    }

    val tapIntent = Intent()
    tapIntent.action = ACTION_NOTIFICATION_TAPPED
    // setPackage limits delivery to receivers inside this app.
    tapIntent.setPackage(context.packageName)

    val messageId = notificationBundle.messageIdFromPayload
    messageId?.let {
      // A message id already in the bundle is kept, and the payload id only fills a missing one.
      // This changes the bundle held by notificationBundle.
      if (!notificationBundle.bundle.containsKey(EXTRA_MESSAGE_ID)) {
        notificationBundle.bundle.putString(EXTRA_MESSAGE_ID, messageId)
      }
    }

    tapIntent.putExtras(notificationBundle.bundle)

    // The request code comes from the notification ID, so each notification gets its own
    // PendingIntent rather than overwriting another one through FLAG_UPDATE_CURRENT.
    return PendingIntent.getBroadcast(
      context,
      notificationBundle.generateAndroidNotificationID(),
      tapIntent,
      pendingIntentFlags
    )
  }

  internal fun createActivityIntent(
    notificationBundle: NotificationBundle,
    actionWrapper: NotificationAction?
  ): PendingIntent {
    val bundle = notificationBundle.bundle

    val pendingIntent = Intent(
      context,
      NotificationActivity::class.java
    ).apply {
      // NEW_TASK is needed to start from outside an activity; SINGLE_TOP with CLEAR_TOP reuses a
      // NotificationActivity already in the task instead of stacking a new one.
      addFlags(
        Intent.FLAG_ACTIVITY_SINGLE_TOP
          or Intent.FLAG_ACTIVITY_NEW_TASK
          or Intent.FLAG_ACTIVITY_CLEAR_TOP
      )
      putExtras(bundle)

      if (actionWrapper != null) {
        action = ACTION_NOTIFICATION_ACTION_TAPPED
        putExtra(EXTRA_KEY_ACTION_TITLE, actionWrapper.title)
      } else {
        action = ACTION_NOTIFICATION_TAPPED
      }
    }

    return PendingIntent.getActivity(
      context,
      if (actionWrapper == null) {
        notificationBundle.generateAndroidNotificationID()
      } else {
        notificationBundle.generateAndroidNotificationActionID(actionWrapper.title.toString())
      },
      pendingIntent,
      pendingIntentFlags
    )
  }

  internal fun createActionBroadcast(
    notificationBundle: NotificationBundle,
    actionWrapper: NotificationAction
  ): PendingIntent {
    // Same Android 12 rule as createTapBroadcast, tested against the action's own target.
    if (AndroidVersions.isAndroid12OrLater()) {
      val pendingIntent =
        createActionPendingIntent(notificationBundle, actionWrapper)
      if (pendingIntent != null && pendingIntent.isActivity) {
        return createActivityIntent(notificationBundle, actionWrapper)
      }
    }

    val tapIntent = Intent()
    tapIntent.action = ACTION_NOTIFICATION_ACTION_TAPPED
    tapIntent.setPackage(context.packageName)

    val messageId = notificationBundle.messageIdFromPayload
    messageId?.let {
      if (!notificationBundle.bundle.containsKey(EXTRA_MESSAGE_ID)) {
        notificationBundle.bundle.putString(EXTRA_MESSAGE_ID, messageId)
      }
    }

    tapIntent.putExtras(notificationBundle.bundle)
    // The action title travels as an extra so the receiver can tell which button was pressed.
    tapIntent.putExtra(
      EXTRA_KEY_ACTION_TITLE,
      actionWrapper.title
    )

    return PendingIntent.getBroadcast(
      context,
      notificationBundle.generateAndroidNotificationActionID(actionWrapper.title.toString()),
      tapIntent,
      pendingIntentFlags
    )
  }

  private fun createPendingIntentForIntent(
    intent: Intent,
    bundle: Bundle
  ): PendingIntent? {
    intent.addFlags(Intent.FLAG_FROM_BACKGROUND)
    // The supplied intent can override the flags and request code through its extras. The defaults
    // are FLAG_UPDATE_CURRENT and the masked current time.
    val flags = PendingIntentFlags.adjust(
      intent.getIntExtra(EXTRA_KEY_FLAGS, PendingIntent.FLAG_UPDATE_CURRENT)
    )
    val requestCode =
      intent.getIntExtra(EXTRA_KEY_REQUEST_CODE, (System.currentTimeMillis() and 0xfffffffL).toInt())
    intent.putExtras(bundle)

    var pendingIntent: PendingIntent? = null

    // If the class cannot be loaded, a PendingIntent to the default intent is stored and clazz
    // becomes null, which skips the type check below. If the intent has no component, nothing is
    // assigned and null is returned.
    val clazz = intent.component?.let {
      try {
        Class.forName(it.className)
      } catch (classNotFoundException: ClassNotFoundException) {
        val className = it.className
        val defaultIntent = intentFactory.getDefaultIntent(context, bundle)
        pendingIntent = PendingIntent.getActivity(
          context, requestCode,
          defaultIntent, flags
        )
        FentetecSdk.instance.logger.e(
          TAG,
          "Failed to find class \"$className\" while building Notification PendingIntent, " +
            "reverting to Application's Launcher Activity: $defaultIntent"
        )
        null
      }
    }

    if (clazz != null) {
      when {
        // Checked first so MessageActivity types get the back stack instead of the plain activity
        // branch.
        MessageActivity::class.java.isAssignableFrom(clazz) -> {
          intentFactory.getDefaultIntent(context, bundle)?.let {
            taskStackBuilder.addNextIntent(it)
          }
          taskStackBuilder.addNextIntent(intent)
          pendingIntent = taskStackBuilder.getPendingIntent(requestCode, PendingIntentFlags.adjust(flags))
        }
        // Activity
        Activity::class.java.isAssignableFrom(clazz) ->
          pendingIntent = PendingIntent.getActivity(context, requestCode, intent, flags)

        // Service
        Service::class.java.isAssignableFrom(clazz) ->
          pendingIntent = PendingIntent.getService(context, requestCode, intent, flags)

        // Broadcast
        BroadcastReceiver::class.java.isAssignableFrom(clazz) ->
          pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, flags)
        else -> throw IllegalArgumentException(
          "All Intents used in notifications should be explicitly defined with an Activity, Service or BroadcastReceiver class"
        )
      }
    }

    return pendingIntent
  }

  internal fun createActionPendingIntent(
    notificationBundle: NotificationBundle,
    actionWrapper: NotificationAction
  ): PendingIntent? {
    // Check for Deep Link
    val deepLinkUrls = notificationBundle.actions?.optJSONObject(actionWrapper.text)
    // The URL is looked up in the actions JSON by the action's text, then by its title. It is
    // empty when either key is missing.
    val deepLinkUrl = deepLinkUrls?.optString(actionWrapper.title.toString(), "") ?: ""

    // No intent means foreground; an intent without a resolvable Activity class means background
    val actionState =
      actionWrapper.intent?.let { actionIntent ->
        actionIntent.component?.className?.let {
          try {
            val clazz = Class.forName(it)

            // For example, a resolvable Activity class gives foreground. A Service, a receiver, a
            // class that cannot be loaded or an intent without a component gives background. No
            // intent at all gives foreground.
            when {
              Activity::class.java.isAssignableFrom(clazz) ->
                NotificationActionState.ACTION_STATE_FOREGROUND
              else -> NotificationActionState.ACTION_STATE_BACKGROUND
            }
          } catch (classNotFoundException: ClassNotFoundException) {
            NotificationActionState.ACTION_STATE_BACKGROUND
          }
        } ?: NotificationActionState.ACTION_STATE_BACKGROUND
      } ?: NotificationActionState.ACTION_STATE_FOREGROUND

    // Intent Strategy
    return when {
      // Deep Link
      actionState == NotificationActionState.ACTION_STATE_FOREGROUND &&
        deepLinkUrl.isNotBlank() -> {
        val bundle = notificationBundle.bundle
        val intent = Intent().apply {
          putExtras(bundle)
          action = Intent.ACTION_VIEW
          data = Uri.parse(deepLinkUrl)
          addFlags(Intent.FLAG_FROM_BACKGROUND)
        }

        val requestCode = (System.currentTimeMillis() and 0xfffffffL).toInt()

        intentFactory.getDefaultIntent(context, bundle)?.let {
          taskStackBuilder.addNextIntent(it)
        }

        taskStackBuilder.addNextIntent(intent)
        taskStackBuilder.getPendingIntent(requestCode, PendingIntentFlags.adjust(PendingIntent.FLAG_UPDATE_CURRENT))
      }

      // Action Intent
      actionWrapper.intent != null -> {
        // Intents that carry their own component are built by NotificationActionIntents.
        val notificationActionIntents =
          NotificationActionIntents(context, notificationBundle, actionWrapper)
        notificationActionIntents.pendingIntent
      }

      // Main Intent
      else -> createContentPendingIntent(notificationBundle)
    }
  }

  /**
   * TAG is used by the error log written when a component class cannot be found.
   */
  companion object {
    private const val TAG = "FentetecMobile"

    /**
     * Extras read from a custom content intent to override its PendingIntent flags and request
     * code.
     */
    private const val EXTRA_KEY_FLAGS = "com.fentetec.mobile.sdk.EXTRA_KEY_FLAGS"
    private const val EXTRA_KEY_REQUEST_CODE =
      "com.fentetec.mobile.sdk.EXTRA_KEY_REQUEST_CODE"
    private const val EXTRA_MESSAGE_ID = "com.fentetec.mobile.sdk.MESSAGE_ID"
    private const val EXTRA_KEY_ACTION_TITLE = "action_title"

    private const val ACTION_NOTIFICATION_TAPPED =
      "com.fentetec.mobile.sdk.NOTIFICATION_TAPPED"
    private const val ACTION_NOTIFICATION_ACTION_TAPPED =
      "com.fentetec.mobile.sdk.NOTIFICATION_ACTION_TAPPED"
  }
}
