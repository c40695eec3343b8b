/*
 * Flow collector for notification taps. From each Pair's second slot it reads the Bundle and
 * records the notification ID and a tap marker in the SessionTracker's pending references, in the
 * same form that ActionTappedCollector uses for action taps.
 */
package com.fentetec.mobile.sdk.internal.notification;

import android.os.Bundle;

import com.fentetec.mobile.sdk.NotificationBundle;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class NotificationTappedCollector implements FlowCollector {
    public final SessionTracker sessionTracker;

    public NotificationTappedCollector(SessionTracker sessionTracker) {
        this.sessionTracker = sessionTracker;
    }

    public final Unit onNotificationTapped(Pair pair) {
        Bundle bundle = (Bundle) pair.component2();
        NotificationBundle notificationBundle = new NotificationBundle(bundle);
        // The ID is stored on every tap, whatever the category.
        this.sessionTracker.getPendingNotificationRef().set(notificationBundle.getNotificationId());
        String category = notificationBundle.getCategory();
        // With category "promo" this gives "promo&notification_tapped"; with no category it is
        // just "notification_tapped".
        String pendingMessage = category == null ? "notification_tapped" : category + "&notification_tapped";
        this.sessionTracker.getPendingMessageRef().set(pendingMessage);
        return Unit.INSTANCE;
    }

    @Override // kotlinx.coroutines.flow.FlowCollector
    public Object emit(Object obj, Continuation continuation) {
        // Casts to Pair and completes without suspending.
        return onNotificationTapped((Pair) obj);
    }
}
