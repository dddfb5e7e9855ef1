/*
 * Downloads one video by url straight into the disk cache under the url's key and returns the
 * outcome as a VideoCacheResult.
 */
package com.draratix.android.sdk.utility

import android.content.Context
import com.draratix.android.sdk.analytics.ClientErrorController
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.preload.DiskCache
import java.io.IOException
import kotlinx.coroutines.CoroutineScope

/**
 * Downloads ad videos into the disk cache.
 */
internal class AdPreloader(
    private val appContext: Context,
    clientErrorController: ClientErrorController,
    private val networkController: NetworkController,
    private val diskCache: DiskCache,
    scope: CoroutineScope
) {
    /**
     * Streams [url] into the disk cache under [UrlKeys.keyFor].
     */
    suspend fun downloadVideo(url: String): VideoCacheResult {
        val key = UrlKeys.keyFor(url)
        val stream = try {
            networkController.openStream(url)
        } catch (e: IOException) {
            DraraTixLog.e("Unable to download $url", e)
            // Nothing has reached the disk cache yet, so the error says no asset needs removing.
            return VideoCacheResult.Error(false)
        }
        if (!diskCache.putToDiskCache(key, stream)) {
            // The request was already under way, so the error asks for the asset to be removed.
            return VideoCacheResult.Error(true)
        }
        // Playable only when the stored length is above zero; the path is whatever the disk cache
        // reads back for the key.
        return VideoCacheResult.Success(diskCache.length(key) > 0, diskCache.readFromDiskCache(appContext, key))
    }
}
