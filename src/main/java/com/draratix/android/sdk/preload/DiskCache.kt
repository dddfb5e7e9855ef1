/*
 * Declares the suspending disk cache that downloads are stored in: values go in from an
 * InputStream under a url key and come back as a file path, as the tests read them.
 */
package com.draratix.android.sdk.preload

import android.content.Context
import java.io.InputStream

/**
 * A disk cache of values stored under url keys.
 */
internal interface DiskCache {
    val size: Long
    suspend fun length(key: String): Long
    suspend fun initialize(): Unit?
    suspend fun readFromDiskCache(context: Context, urlKey: String): String?
    suspend fun putToDiskCache(urlKey: String, inputStream: InputStream): Boolean
    suspend fun clearAll(): Boolean
    suspend fun containsKey(key: String): Boolean
    suspend fun removeFromDiskCache(urlKey: String): Boolean
    fun close()
}
