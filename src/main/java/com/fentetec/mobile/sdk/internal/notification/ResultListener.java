package com.fentetec.mobile.sdk.internal.notification;

/**
 * Single-method callback that receives an InAppOverlay.
 */
public interface ResultListener {
    void onResult(InAppOverlay overlay);
}
