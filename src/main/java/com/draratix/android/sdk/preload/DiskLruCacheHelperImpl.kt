/*
 * Stores values streamed from an InputStream as files in a DiskLruCache under the app's files
 * directory, and answers size, presence and file-path queries for them. initialize must run first.
 * Until it has opened the cache, or if opening failed, queries return 0, false or null, and
 * clearAll only retries the open. length, readFromDiskCache, putToDiskCache, clearAll, containsKey
 * and removeFromDiskCache each take one shared Mutex and then do their disk work on
 * Dispatchers.IO, so those calls run one at a time; size, initialize and close skip the mutex.
 */
package com.draratix.android.sdk.preload

import android.content.Context
import com.draratix.android.sdk.utility.DiskLruCache
import com.draratix.android.sdk.utility.FileUtils
import com.draratix.android.sdk.utility.DraraTixLog
import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * a [DiskCache] implementation, a wrapper around [DiskLruCache]
 */
internal class DiskLruCacheHelperImpl(private val context: Context) :
    DiskCache {
    /**
     * Null until initialize opens the cache, and set back to null when opening throws an
     * IOException; every other method reads this field to decide whether the cache is usable.
     */
    private var diskLruCache: DiskLruCache? = null
    /**
     * Mutex is not reentrant, so code holding it calls only the unlocked helpers cacheReadyCheck,
     * cachedFilePath and initialize, never another locked method.
     */
    private val mutex = Mutex()

    // whether the cache has been opened
    private suspend fun cacheReadyCheck(): Boolean = withContext(Dispatchers.IO) {
        diskLruCache != null
    }

    override suspend fun length(key: String): Long = mutex.withLock {
        withContext(Dispatchers.IO) {
            // Yields 0 when the cache is not open, the key is missing, or get throws; the snapshot
            // is closed by use before the length is returned.
            if (!cacheReadyCheck()) {
                0L
            } else {
                (try {
                    diskLruCache?.get(key)
                } catch (e: Exception) {
                    DraraTixLog.e("Failed to get key, $key, from DiskLruCache", e)
                    null
                })?.use {
                    // Every value in this class lives in stream index 0 of its entry, matching the
                    // writes in putToDiskCache and the path in cachedFilePath.
                    it.getLength(0)
                } ?: 0L
            }
        }
    }

    override val size: Long
        // total size in bytes
        get() {
            val cache = diskLruCache
            return if (cache != null) {
                // Synchronizes on the cache object instead of taking the mutex, the same monitor
                // clearAll holds while trimming, so this getter can be called outside a coroutine.
                synchronized(cache) {
                    cache.size()
                }
            } else {
                0L
            }
        }

    override suspend fun initialize() = withContext(Dispatchers.IO) {
        // Resolves to filesDir/draratix_cache, a directory that clearAll empties and reopens.
        val appCacheDir = File(context.filesDir.path + File.separator + "draratix_cache")

        diskLruCache = try {
            DiskLruCache.open(appCacheDir)
        } catch (e: IOException) {
            DraraTixLog.e("Unable to create DiskLruCache", e)
            null
        }

        diskLruCache?.let {
            DraraTixLog.d("DiskLRUCache created successfully")
        }
    }

    /**
     * Returns the path of the cached file, not its contents, and null when the key is absent or
     * the cache is not open.
     */
    override suspend fun readFromDiskCache(context: Context, urlKey: String): String? = mutex.withLock {
        withContext(Dispatchers.IO) {
            cachedFilePath(urlKey)
        }
    }

    // the path of the file that holds urlKey's value, or null when it is not cached
    private fun cachedFilePath(urlKey: String): String? = diskLruCache?.get(urlKey)?.use { it.getFile(0).path }

    override suspend fun putToDiskCache(urlKey: String, inputStream: InputStream): Boolean = mutex.withLock {
        withContext(Dispatchers.IO) {
            if (!cacheReadyCheck()) {
                inputStream.close()
                return@withContext false
            }

            inputStream.use {
                var diskLruCacheEditor: DiskLruCache.Editor? = null
                try {
                    // When edit yields null, nothing is written and the put returns false.
                    val editor = diskLruCache?.edit(urlKey) ?: return@use false
                    diskLruCacheEditor = editor

                    BufferedOutputStream(editor.newOutputStream(0)).use {
                        val bytes = ByteArray(8 * 1024)
                        while (true) {
                            val count = inputStream.read(bytes)
                            // The copy also stops when the coroutine is cancelled; finally then
                            // drops the partial value.
                            if (count < 0 || !this.isActive) {
                                break
                            }
                            it.write(bytes, 0, count)
                        }
                    }

                    // True only if the loop ended at end of input; a return@use false from the
                    // finally block below overrides this value.
                    isActive
                } catch (e: Exception) {
                    DraraTixLog.e("Unable to finish writing to DiskLruCache with exception: ${e.message}")
                    false
                } finally {
                    val editor = diskLruCacheEditor
                    try {
                        if (editor != null) {
                            // Commits the entry only when writing had no errors and the coroutine
                            // is still active; otherwise the edit is rolled back and the key
                            // removed.
                            if (editor.hasErrors() || !isActive) {
                                // abort the editor and remove the cache entry
                                diskLruCache?.let {
                                    it.completeEdit(editor, false)
                                    it.remove(urlKey)
                                }
                            } else {
                                diskLruCache?.completeEdit(editor, true)
                            }
                        }
                        // Checked after completeEdit, so an editor with errors yields false even
                        // though its entry was already removed.
                        if (editor != null && editor.hasErrors()) {
                            DraraTixLog.e("There was an error during writing to the disk. key: $urlKey")
                            return@use false
                        }
                    } catch (e: Exception) {
                        DraraTixLog.e("Unable to put to DiskLruCache with exception: ${e.message}")
                        try {
                            // Any failure while completing the edit falls back to aborting it, and
                            // an IOException from that abort is swallowed.
                            editor?.abort()
                        } catch (ignore: IOException) {
                            // ignore
                        }
                        return@use false
                    }
                }
            }
        }
    }

    override suspend fun clearAll(): Boolean = mutex.withLock {
        withContext(Dispatchers.IO) {
            // When the cache is not open, this only attempts to open it and reports false.
            if (!cacheReadyCheck()) {
                initialize()
                return@withContext false
            }

            try {
                // flush the journal
                diskLruCache?.let {
                    synchronized(it) {
                        check(it.journalWriter != null) { "cache is closed" }
                        if (it.autoTrim) {
                            // Drops the first key of lruEntries until size is within maxSize; with
                            // size 120 and maxSize 100, keys are removed until size is 100 or
                            // less.
                            while (it.size() > it.maxSize) {
                                val keys = it.lruEntries.keys
                                it.remove(keys.first())
                            }
                        }
                        it.journalWriter?.flush()
                    }
                }
                // Closes the cache, then deletes every file in its directory.
                diskLruCache?.also { it.close() }?.let {
                    // delete all files
                    FileUtils.deleteContents(it.directory)
                }

                diskLruCache?.close()
                DraraTixLog.d("DiskLRUCache cleared")
                // The cache is reopened whether clearing succeeded or failed, so the field refers
                // to a freshly opened cache afterwards.
                true.also { initialize() }
            } catch (e: IOException) {
                DraraTixLog.e("Exception clearing DiskLruCache", e)
                false.also { initialize() }
            }
        }
    }

    override suspend fun containsKey(key: String): Boolean = mutex.withLock {
        withContext(Dispatchers.IO) {
            if (!cacheReadyCheck()) {
                return@withContext false
            }

            try {
                // Presence is tested by opening a snapshot and closing it at once; an exception
                // from get counts as absent.
                diskLruCache?.get(key)?.let {
                    it.close()
                    true
                } ?: false
            } catch (e: Exception) {
                DraraTixLog.e("Failed to get from DiskLruCache: ${e.message}")
                false
            }
        }
    }

    override suspend fun removeFromDiskCache(urlKey: String): Boolean = mutex.withLock {
        withContext(Dispatchers.IO) {
            if (!cacheReadyCheck()) {
                return@withContext false
            }

            try {
                // An IOException from remove is logged and reported as false.
                diskLruCache?.remove(urlKey) ?: false
            } catch (ioe: IOException) {
                DraraTixLog.e("Exception removing $urlKey from disk cache", ioe)
                false
            }
        }
    }

    override fun close() {
        // Does not take the mutex.
        diskLruCache?.close()
    }
}
