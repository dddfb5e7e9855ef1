package com.draratix.android.sdk.preload

/**
 * Notify the listener about changes in the state of caching an asset.
 */
internal suspend fun CacheController.notifyAdStateChange(adState: String) {
    // With no listener set, the state change is dropped silently.
    listener?.setAdState(adState)
}
