/*
 * Checks the disk cache at two levels. Through the helper the preload part uses, it checks
 * persistence across a reopen and the effect of a failed write. Through DiskLruCache directly, it
 * checks LRU trimming. Both levels use the draratix_cache folder under the app's files dir.
 */
package com.draratix.android.sdk

import com.draratix.android.sdk.preload.DiskLruCacheHelperImpl
import com.draratix.android.sdk.utility.DiskLruCache
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The disk cache under the preload part.
 */
@RunWith(RobolectricTestRunner::class)
class DiskCacheTest {
    private val app = RuntimeEnvironment.getApplication()
    private val directory = File(app.filesDir, "draratix_cache")

    /**
     * initialize runs before the helper is handed out, so every test starts with the cache open.
     */
    private fun openHelper() = DiskLruCacheHelperImpl(app).also { runBlocking { it.initialize() } }

    @Test
    fun valuesOutliveAReopenUntilRemoved() = runBlocking {
        val cache = openHelper()
        assertTrue(cache.putToDiskCache("k", "abc".byteInputStream()))
        // Closing and then opening a new helper means the second half reads only what the journal
        // kept.
        cache.close()

        val reopened = openHelper()
        assertEquals(3L, reopened.length("k"))
        assertEquals("abc", File(reopened.readFromDiskCache(app, "k")!!).readText())
        assertTrue(reopened.removeFromDiskCache("k"))
        assertFalse(reopened.containsKey("k"))
        // A second remove of the same key reports false.
        assertFalse(reopened.removeFromDiskCache("k"))
    }

    @Test
    fun aFailedWriteLeavesNoEntry() = runBlocking {
        val cache = openHelper()
        assertTrue(cache.putToDiskCache("k", "abc".byteInputStream()))
        // A directory at the temp file's path makes the next write fail to open its stream.
        File(directory, "k.0.tmp").mkdirs()
        assertFalse(cache.putToDiskCache("k", "new".byteInputStream()))
        // The failed write also takes away the old value, so the key is gone rather than left
        // holding abc.
        assertFalse(cache.containsKey("k"))
    }

    @Test
    fun leastRecentlyUsedEntriesGoPastMaxSize() {
        val cache = DiskLruCache.open(directory, maxSize = 5)
        fun put(key: String) = cache.edit(key)!!.let { editor ->
            editor.newOutputStream(0).use { it.write(byteArrayOf(1, 2)) }
            cache.completeEdit(editor, true)
        }
        put("a")
        put("b")
        // Reading a makes b the least recently used, so putting c, which brings the total to six
        // bytes against a limit of five, evicts b and leaves four.
        cache.get("a")!!.close()
        put("c")
        assertNotNull(cache.get("a"))
        assertNull(cache.get("b"))
        assertEquals(4L, cache.size())
    }
}
