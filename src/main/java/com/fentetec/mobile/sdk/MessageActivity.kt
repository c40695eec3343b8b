/*
 * Shows one message on a screen built in code: a vertical layout with a larger title view above a
 * text view. The message id comes from the intent extra that intentForMessage puts in. Without
 * that extra the screen stays empty. The message is looked up through getMessageResult on the
 * SDK's appScope, cache first and then the backend, and the views are filled only on success.
 */
package com.fentetec.mobile.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import com.fentetec.mobile.sdk.internal.notification.FentetecSdk
import kotlinx.coroutines.launch

/**
 * Shows one message of the stream: its title and text.
 */
class MessageActivity : Activity() {
    internal lateinit var titleView: TextView
    internal lateinit var textView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        titleView = TextView(this).apply { textSize = 20f }
        textView = TextView(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
            addView(titleView)
            addView(textView)
        })
        // An intent with no message id still shows the empty layout, because setContentView has
        // already run.
        val messageId = intent.getStringExtra(EXTRA_MESSAGE_ID) ?: return
        FentetecSdk.instance.appScope.launch {
            MessageStream().getMessageResult(messageId).onSuccess {
                titleView.text = it.title
                textView.text = it.text
            }
        }
    }

    companion object {
        private const val EXTRA_MESSAGE_ID = "com.fentetec.mobile.sdk.MESSAGE_ID"

        /** An intent that opens the message [messageId], carrying [extras] too. */
        @JvmStatic
        fun intentForMessage(context: Context, extras: Bundle?, messageId: String): Intent =
            Intent(context, MessageActivity::class.java).apply {
                // The caller's extras go in first, so a key of the same name in them cannot
                // replace the message id.
                if (extras != null) putExtras(extras)
                putExtra(EXTRA_MESSAGE_ID, messageId)
            }
    }
}
