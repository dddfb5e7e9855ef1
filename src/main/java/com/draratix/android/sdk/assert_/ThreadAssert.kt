/*
 * Compares the calling thread's Looper with the main Looper and throws IllegalStateException on a
 * mismatch; a thread with no Looper counts as a background thread.
 */
package com.draratix.android.sdk.assert_

import android.os.Looper

/**
 * Checks which thread a call runs on, and throws an [IllegalStateException] when it is the wrong one.
 */
class ThreadAssert {
    fun runningOnMainThread() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "Expected to run on the main thread" }
    }

    fun runningOnBackgroundThread() {
        check(Looper.myLooper() != Looper.getMainLooper()) { "Expected to run on a background thread" }
    }
}
