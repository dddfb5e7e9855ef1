package com.draratix.android.sdk.preload

import com.draratix.android.sdk.api.data.VastMediaRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Start the process of downloading the video to disk.
 *
 * @param assetData The [VastMediaRecord] object corresponding to the video start downloading.
 */
internal suspend fun CacheController.startVideoDownload(assetData: VastMediaRecord) {

    // Already cached assets are never downloaded again.
    if (assetData.isCached) return

    // Make the pre-loading call in a background thread
    val cacheResult = withContext(Dispatchers.IO) {
        preloader.downloadVideo(assetData.url)
    }
    // The result is handled back on the controller's scope; its retry flag is ignored here.
    withContext(scope.coroutineContext) {
        processVideoDownloadResult(cacheResult, assetData)
    }
}
