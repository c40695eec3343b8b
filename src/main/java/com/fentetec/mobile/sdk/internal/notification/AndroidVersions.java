/*
 * Static helpers for the build's debug flag and the device's API level; levels 31 and 33 are
 * Android 12 and Android 13.
 */
package com.fentetec.mobile.sdk.internal.notification;

import android.os.Build;

import com.fentetec.mobile.sdk.internal.push.BuildFlags;

public abstract class AndroidVersions {
    public static final Boolean DEBUG = BuildFlags.DEBUG;

    public static final Boolean isDebug() {
        return DEBUG;
    }

    public static final boolean isAndroid12OrLater() {
        return Build.VERSION.SDK_INT >= 31;
    }

    public static final boolean isAndroid13OrLater() {
        return Build.VERSION.SDK_INT >= 33;
    }
}
