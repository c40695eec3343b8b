package com.fentetec.mobile.sdk.internal.push;

/**
 * The SDK's one debug flag, read through AndroidVersions.isDebug(). Debug logging is off in
 * release builds.
 */
public final class BuildFlags {
    public static final Boolean DEBUG = Boolean.FALSE;

    private BuildFlags() {
    }
}
