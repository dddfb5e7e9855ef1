/*
 * Receives each ad's changed cache state as one string.
 */
package com.draratix.android.sdk.preload

/**
 * Told each ad's cache state as it changes.
 */
internal interface CacheStateListener {
    fun setAdState(adState: String)
}
