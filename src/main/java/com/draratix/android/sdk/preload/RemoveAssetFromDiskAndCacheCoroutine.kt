package com.draratix.android.sdk.preload

import com.draratix.android.sdk.api.data.VastMediaRecord
import com.draratix.android.sdk.utility.UrlKeys

/**
 * Delete the asset from disk and from the asset cache
 *
 * @param assetData The [VastMediaRecord] to remove
 */
internal suspend fun CacheController.removeAssetFromDiskAndCache(
    assetData: VastMediaRecord
) {
    removeAssetFromDisk(assetData.url)
    // The map entry is removed before the journal is written so the saved journal no longer lists
    // the asset.
    assetCacheMap.remove(UrlKeys.keyFor(assetData.url))
    writeAssetsToDisk()
}
