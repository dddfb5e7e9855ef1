package com.draratix.android.sdk.preload

import kotlinx.coroutines.withContext

/**
 * Remove the specified Ad ID from this Asset's reference list.  If this is the last
 * Ad ID in the reference list, remove the asset from
 * the cache list and the asset from disk.
 *
 * @param adId The Ad Id to remove from caching
 */
internal suspend fun CacheController.removeAdFromAsset(adId: String) {
    val assetData = getAssetForAd(adId)
    // An unknown ad ID leaves the cache untouched.
    if (assetData != null) {
        assetData.adIds.remove(adId)
        // An asset may serve several ads; it is deleted only when its last reference goes.
        if (assetData.adIds.isEmpty()) {
            withContext(scope.coroutineContext) {
                removeAssetFromDiskAndCache(assetData)
            }
        }
    }
}
