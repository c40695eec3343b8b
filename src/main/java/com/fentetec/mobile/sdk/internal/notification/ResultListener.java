package com.fentetec.mobile.sdk.internal.notification;

/**
 * Single-method callback that receives a FetchResult.
 */
public interface ResultListener {
    void onResult(FetchResult fetchResult);
}
