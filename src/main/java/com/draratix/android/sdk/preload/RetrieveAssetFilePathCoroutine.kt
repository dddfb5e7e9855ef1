package com.draratix.android.sdk.preload

import android.content.Context
import com.draratix.android.sdk.utility.UrlKeys

/**
 * Retrieve the file path for an asset from the cache
 *
 * @param url The url of the asset to retrieve
 * @param context Context we use to load the URL string file.
 *
 * @return [String] The file path of the asset, if we have it in
 * the cache.  Otherwise, return null.
 */
internal suspend fun CacheController.retrieveAssetFilePath(
    url: String,
    context: Context
): String? {

    // return the file path, if we have it in the cache
    val assetKey = UrlKeys.keyFor(url)
    // Any lookup or read error gives null, the same as a cache miss.
    try {
        if (diskLruCacheHelper.containsKey(assetKey)) {
            return diskLruCacheHelper.readFromDiskCache(context, assetKey)
        }
    } catch (e: Exception) {
        return null
    }
    return null
}
