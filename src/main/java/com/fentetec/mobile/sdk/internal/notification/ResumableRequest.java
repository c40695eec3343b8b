/*
 * ResumableAction whose execute passes its continuation straight to the inherited performAction.
 */
package com.fentetec.mobile.sdk.internal.notification;

import kotlin.coroutines.Continuation;

public final class ResumableRequest extends ResumableAction {
    @Override // com.fentetec.mobile.sdk.internal.notification.ResumableAction
    public Object execute(Continuation continuation) {
        return performAction(continuation);
    }
}
