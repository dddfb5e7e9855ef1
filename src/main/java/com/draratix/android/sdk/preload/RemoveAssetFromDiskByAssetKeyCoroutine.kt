package com.draratix.android.sdk.preload

import com.draratix.android.sdk.utility.DraraTixErrorType
import com.draratix.android.sdk.utility.DraraTixLog

/**
 * Delete an asset from disk, given the specified assetKey
 *
 * @param assetKey The Key of the asset to remove
 */
internal suspend fun CacheController.removeAssetFromDiskByAssetKey(assetKey: String) {
    DraraTixLog.d("Removing asset from disk with key: $assetKey")
    // remove asset from disk
    val removedPreviousVersion = diskLruCacheHelper.removeFromDiskCache(assetKey)
    // A failed delete is logged and reported, not thrown, so callers carry on as if it succeeded.
    if (!removedPreviousVersion) {
        val errorMessage =
            "There was an error removing the asset with assetKey: $assetKey"
        DraraTixLog.e(errorMessage)
        clientErrorController.sendClientError(
            DraraTixErrorType.HYPRErrorTypeCacheJournal,
            errorMessage,
            4
        )
    }
}
