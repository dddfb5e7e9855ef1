/*
 * Sends debug, warning and error lines to Logcat under one tag, with an optional throwable on
 * errors.
 */
package com.draratix.android.sdk.utility

import android.util.Log

/**
 * The SDK's log, over [Log].
 */
object DraraTixLog {
    private const val TAG = "DraraTix"

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun w(message: String) {
        Log.w(TAG, message)
    }

    fun e(message: String, throwable: Throwable? = null) {
        Log.e(TAG, message, throwable)
    }
}
