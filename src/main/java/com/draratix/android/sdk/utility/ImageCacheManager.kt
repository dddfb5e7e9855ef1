/*
 * Caches images by url in a folder under the app's cache dir, working on the IO dispatcher. Each
 * download goes to a temp file and is renamed into place only after the copy completes, so a
 * half-downloaded image never sits under the cached name.
 */
package com.draratix.android.sdk.utility

import android.content.Context
import com.draratix.android.sdk.network.NetworkController
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps downloaded images in the app's image cache folder, each under [UrlKeys.keyFor] of its url.
 */
class ImageCacheManager(context: Context, private val networkController: NetworkController) {
    private val directory = File(context.cacheDir, "draratix_images")

    /**
     * Downloads the image at [url] unless it is already cached.
     */
    suspend fun cacheImage(url: String) = withContext(Dispatchers.IO) {
        val file = File(directory, UrlKeys.keyFor(url))
        // An existing file means the work is done, so each url is fetched once.
        if (file.exists()) return@withContext
        val partial = File(directory, file.name + ".tmp")
        try {
            directory.mkdirs()
            networkController.openStream(url).use { input -> partial.outputStream().use { input.copyTo(it) } }
            partial.renameTo(file)
        } catch (e: IOException) {
            DraraTixLog.e("Unable to cache the image $url", e)
            // Drops the partial temp file so the next call starts over.
            partial.delete()
        }
    }
}
