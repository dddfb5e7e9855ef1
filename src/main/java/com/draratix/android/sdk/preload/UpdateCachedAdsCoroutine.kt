/*
 * Brings the journal's cached flags in line with the disk cache: an asset is marked incomplete
 * when its file is no longer under the url's key. An ad with no media url is skipped.
 */
package com.draratix.android.sdk.preload

import com.draratix.android.sdk.utility.UrlKeys

/**
 * Mark incomplete each ad's media asset that the journal holds as cached but whose file the disk
 * cache no longer holds.
 */
internal suspend fun CacheController.updateCachedAds() {
    for (ad in adCacheMap.values) {
        val url = ad.mediaAssetUrl ?: continue
        if (getAsset(url).isCached && !diskLruCacheHelper.containsKey(UrlKeys.keyFor(url))) {
            setAssetIncomplete(url)
        }
    }
}
