/*
 * Flow collector for notification action taps. Each item is a Triple; only the Bundle and the
 * ActionTapped in its second and third slots are used. When the action is in the foreground state,
 * it stores the notification ID and a category&title string in the SessionTracker's two pending
 * references for later use.
 */
package com.fentetec.mobile.sdk.internal.notification;

import android.os.Bundle;

import com.fentetec.mobile.sdk.NotificationBundle;
import com.fentetec.mobile.sdk.enums.NotificationActionState;
import com.fentetec.mobile.sdk.model.ActionTapped;

import kotlin.Triple;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class ActionTappedCollector implements FlowCollector {
    public final SessionTracker sessionTracker;

    public ActionTappedCollector(SessionTracker sessionTracker) {
        this.sessionTracker = sessionTracker;
    }

    public final Unit onActionTapped(Triple triple) {
        Bundle bundle = (Bundle) triple.component2();
        ActionTapped actionTapped = (ActionTapped) triple.component3();
        // Only foreground actions record pending state; any other action state leaves the tracker
        // unchanged.
        if (actionTapped.getActionState() == NotificationActionState.ACTION_STATE_FOREGROUND) {
            this.sessionTracker.getPendingNotificationRef().set(new NotificationBundle(bundle).getNotificationId());
            // For category "promo" and title "Open" this stores "promo&Open"; a null category is
            // concatenated as the text "null".
            this.sessionTracker.getPendingMessageRef().set(actionTapped.getCategory() + "&" + actionTapped.getTitle());
        }
        return Unit.INSTANCE;
    }

    @Override // kotlinx.coroutines.flow.FlowCollector
    public Object emit(Object obj, Continuation continuation) {
        // Handles the item at once without suspending and returns Unit, ignoring the continuation.
        return onActionTapped((Triple) obj);
    }
}
