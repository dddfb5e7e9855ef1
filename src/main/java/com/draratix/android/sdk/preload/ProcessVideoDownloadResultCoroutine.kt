package com.draratix.android.sdk.preload

import com.draratix.android.sdk.api.data.VastMediaRecord
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.utility.VideoCacheResult
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Process the result of the video preload request, either committing the [VastMediaRecord] or
 * incrementing its [VastMediaRecord.failureCount].
 *
 * @param cacheResult The option corresponding to the result of the video caching request.
 * @param assetData The [VastMediaRecord] object being processed.
 *
 * @return [Boolean] true if caching failed and the failure count is still at most 2.
 */
internal suspend fun CacheController.processVideoDownloadResult(
    cacheResult: VideoCacheResult,
    assetData: VastMediaRecord
): Boolean {
    try {
        when(cacheResult){
            is VideoCacheResult.Error -> {
                DraraTixLog.w("Error caching video for url: " + assetData.url)
                // if there were errors downloading an asset, remove from disk, maybe retry
                assetData.failureCount += 1
                // Only some errors delete the partial file; the journal is rewritten then so it
                // matches what is on disk.
                if (cacheResult.shouldRemoveAsset) {
                    removeAssetFromDisk(assetData.url)
                    writeAssetsToDisk()
                }

                // Failures 1 and 2 return true so the caller may retry; the third failure stops
                // retrying.
                if(assetData.failureCount <= 2) return true

                // When giving up, the raised failure count is still persisted.
                writeAssetsToDisk()
                return false
            }
            is VideoCacheResult.Success -> {
                if (cacheResult.isPlayable) {
                    DraraTixLog.d("Video successfully cached for url: " + assetData.url)
                    assetData.filePath = cacheResult.filePath
                    val timeFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                    // The cache date is stamped in UTC so it does not depend on the device time
                    // zone.
                    timeFormat.timeZone = TimeZone.getTimeZone("UTC")
                    assetData.cacheDate = timeFormat.format(Date())
                    assetData.failureCount = 0
                    assetData.isCached = true
                } else {
                    DraraTixLog.d("Video is not playable for url: " + assetData.url)
                    removeAssetFromDisk(assetData.url)
                    assetData.failureCount += 1
                }
                commitAsset(assetData.url, assetData)
                return false
            }
        }
    } catch (ie: IllegalStateException) {
        DraraTixLog.e("Exception while putting video to disk", ie)
        return false
    }
    return false
}
