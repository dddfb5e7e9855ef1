/*
 * Carries a download's outcome: an error says whether to remove the asset, and a success says
 * whether it is playable and gives its file path.
 */
package com.draratix.android.sdk.utility

/**
 * The outcome of downloading a video into the disk cache.
 */
sealed class VideoCacheResult {
    /**
     * @param shouldRemoveAsset whether a partial entry may be left in the disk cache
     */
    class Error(val shouldRemoveAsset: Boolean) : VideoCacheResult()

    class Success(val isPlayable: Boolean, val filePath: String?) : VideoCacheResult()
}
