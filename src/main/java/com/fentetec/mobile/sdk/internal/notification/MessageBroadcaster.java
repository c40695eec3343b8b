/*
 * Collector that handles an incoming in-app message. It caches a non-null message and then sends a
 * local, in-process broadcast whose intent carries only the message ID.
 */
package com.fentetec.mobile.sdk.internal.notification;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fentetec.mobile.sdk.internal.flow.MessageCollector;
import com.fentetec.mobile.sdk.model.Message;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class MessageBroadcaster implements MessageCollector {
    public final Context context;

    public MessageBroadcaster(Context context) {
        this.context = context;
    }

    @Override // com.fentetec.mobile.sdk.internal.flow.MessageCollector
    public Object broadcastMessage(Object obj, Continuation continuation) {
        Message message = (Message) obj;
        // A null message sends no broadcast, and Unit is still returned.
        if (message != null) {
            // The message is cached before the broadcast goes out, so the cache already holds it
            // when a receiver handles the intent.
            InAppMessageCache.cacheMessage(message);
            Intent intent = new Intent("com.fentetec.mobile.sdk.MessageIntent");
            intent.putExtra("com.fentetec.mobile.sdk.MESSAGE_ID", message.getMessageID());
            // LocalBroadcastManager delivers only to receivers in this app's process.
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
        }
        return Unit.INSTANCE;
    }
}
