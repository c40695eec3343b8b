package com.fentetec.mobile.sdk.internal.notification

import android.app.Activity
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.fentetec.mobile.sdk.HttpError
import com.fentetec.mobile.sdk.MessageStream
import com.fentetec.mobile.sdk.enums.ImpressionType
import com.fentetec.mobile.sdk.getMessageResult
import com.fentetec.mobile.sdk.model.Message
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.launch

class InAppReceiver : BroadcastReceiver() {
    var activityRef: WeakReference<Activity> = WeakReference(null)

    override fun onReceive(context: Context, intent: Intent) {
        if (!InAppMessageCache.enabled) return
        val messageId = intent.getStringExtra("com.fentetec.mobile.sdk.MESSAGE_ID")
            ?: return

        val sdk = FentetecSdk.instance
        sdk.appScope.launch(CoroutineName("receiver_get_message_for_id")) {
            MessageStream().getMessageResult(messageId).fold({
                showInApp(this@InAppReceiver, it)
            }) {
                FentetecSdk.instance.logger.w("FentetecMobile", "Failed to load Message for In-App Notification: ${((it as? HttpError)?.code)}  ${it.localizedMessage}")
            }
        }
    }

    companion object {
        fun showInApp(receiver: InAppReceiver, message: Message) {
            receiver.activityRef.get()?.let {
                val condition = InAppMessageCache.displayListener?.shouldPresentInAppNotification(message)
                if (condition == null || condition) {
                    createInAppView(it, message)
                        .show()
                }
            }
        }

        fun createInAppView(activity: Activity, message: Message): InAppOverlay {
            return activity.applicationContext.let { context ->
                // Cancel all status bar notifications of the app
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?)?.cancelAll()

                InAppNotificationBuilder(activity).apply {
                    title = message.title
                    text = message.text
                    imageUrl = message.imageURL
                    onImpression = {
                        trackImpression(message, it)
                    }
                    onClick = {
                        openStream(context, message, it)
                    }
                }
            }.let {
                InAppOverlay(it)
            }
        }

        private fun trackImpression(message: Message, notification: InAppOverlay) {
            MessageStream().registerMessageImpression(ImpressionType.IMPRESSION_TYPE_IN_APP_VIEW, message)
        }

        private fun openStream(context: Context, message: Message, view: View) {
            Intent("com.fentetec.mobile.sdk.DISPLAY_STREAM").apply {
                putExtra("com.fentetec.mobile.sdk.MESSAGE_ID", message.messageID)
            }.also {
                LocalBroadcastManager.getInstance(context).sendBroadcast(it)
            }
        }
    }
}
