package com.fentetec.mobile.sdk.internal.core

import android.util.Log

/**
 * The SDK's one logger, reached as FentetecSdk.instance.logger. It writes to android.util.Log.
 */
class Logger {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun w(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }
}
