/*
 * Keeps a size-bounded LRU set of files, one per key, plus a line journal of CLEAN and REMOVE
 * records that open replays. Writing goes edit, newOutputStream, completeEdit: the bytes land in
 * key.0.tmp, and only a successful completeEdit renames that to key.0, records its length and
 * trims the oldest entries. Changes synchronize on the cache, and each key has at most one open
 * Editor.
 */
package com.draratix.android.sdk.utility

import java.io.Closeable
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FilterOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.Writer

/**
 * A disk cache that keeps each key's value in a file under [directory], with a journal there of the
 * entries it holds, so that they outlive a restart. Past [maxSize] bytes the least recently used
 * entries go. Values are written through an [Editor] and read through a [Snapshot]; each key holds
 * one value, at index 0.
 */
class DiskLruCache private constructor(val directory: File, val maxSize: Long) : Closeable {
    var autoTrim = true

    /**
     * Key to value length, least recently used first
     */
    val lruEntries = LinkedHashMap<String, Long>(16, 0.75f, true)

    /**
     * Null until open has replayed the journal, and null again after close; journal lines are
     * dropped while it is null.
     */
    var journalWriter: Writer? = null
        private set

    private val editing = mutableSetOf<String>()

    private fun valueFile(key: String) = File(directory, "$key.0")

    private fun editFile(key: String) = File(directory, "$key.0.tmp")

    private fun journal(line: String) {
        journalWriter?.apply {
            write(line + "\n")
            flush()
        }
    }

    @Synchronized
    fun size(): Long = lruEntries.values.sum()

    /**
     * A lookup counts as a use: the access-ordered map moves the key to the end, away from the
     * next trim.
     */
    @Synchronized
    fun get(key: String): Snapshot? = lruEntries[key]?.let { Snapshot(key) }

    /**
     * @return an editor for [key], or null while another edit of it is open
     */
    @Synchronized
    fun edit(key: String): Editor? = if (editing.add(key)) Editor(key) else null

    /**
     * Publishes the editor's value when [success] and it had no write errors, else drops it.
     */
    @Synchronized
    fun completeEdit(editor: Editor, success: Boolean) {
        val key = editor.key
        // An editor that was already completed is ignored, so calling abort after completeEdit
        // does nothing.
        if (!editing.remove(key)) return
        val file = editFile(key)
        // A write error, a missing temp file or a failed rename drops the temp file and leaves
        // lruEntries unchanged.
        if (success && !editor.hasErrors() && file.exists() && file.renameTo(valueFile(key))) {
            val length = valueFile(key).length()
            lruEntries[key] = length
            journal("CLEAN $key $length")
            // Example: with maxSize 5, a and b at 2 bytes each and a read since, putting c brings
            // the total to 6, so b goes and 4 bytes remain.
            while (autoTrim && size() > maxSize) {
                // An entry larger than maxSize on its own is itself removed once it is the last
                // one left.
                remove(lruEntries.keys.first())
            }
        } else {
            file.delete()
        }
    }

    @Synchronized
    fun remove(key: String): Boolean {
        lruEntries.remove(key) ?: return false
        valueFile(key).delete()
        journal("REMOVE $key")
        return true
    }

    @Synchronized
    override fun close() {
        journalWriter?.close()
        journalWriter = null
    }

    inner class Snapshot internal constructor(private val key: String) : Closeable {
        fun getFile(index: Int): File {
            require(index == 0) { "one value per key" }
            return valueFile(key)
        }

        fun getLength(index: Int): Long = getFile(index).length()

        override fun close() {}
    }

    inner class Editor internal constructor(val key: String) {
        private var errors = false

        fun hasErrors() = errors

        /**
         * A write error here is not thrown: it is kept, and [hasErrors] tells it.
         */
        fun newOutputStream(index: Int): OutputStream {
            require(index == 0) { "one value per key" }
            val out = try {
                // This fails when the temp path is a directory; the editor then writes into a null
                // stream and keeps the error.
                FileOutputStream(editFile(key))
            } catch (e: FileNotFoundException) {
                errors = true
                return OutputStream.nullOutputStream()
            }
            // Each write, flush and close goes through guard, so an IOException marks the edit as
            // failed instead of reaching the caller.
            return object : FilterOutputStream(out) {
                override fun write(b: Int) = guard { out.write(b) }
                override fun write(b: ByteArray, off: Int, len: Int) = guard { out.write(b, off, len) }
                override fun flush() = guard { out.flush() }
                override fun close() = guard { out.close() }
            }
        }

        private fun guard(io: () -> Unit) {
            try {
                io()
            } catch (e: IOException) {
                errors = true
            }
        }

        fun abort() = completeEdit(this, false)
    }

    companion object {
        private const val JOURNAL = "journal"

        /**
         * Opens the cache in [directory], reading back the entries of its journal whose files are there.
         */
        @Throws(IOException::class)
        fun open(directory: File, maxSize: Long = 100L * 1024 * 1024): DiskLruCache = DiskLruCache(directory, maxSize).apply {
            if (!directory.isDirectory && !directory.mkdirs()) throw IOException("unable to create $directory")
            val journalFile = File(directory, JOURNAL)
            if (journalFile.exists()) {
                // Example: the lines CLEAN a 2, CLEAN b 2 and REMOVE a leave only b, at 2 bytes.
                journalFile.forEachLine { line ->
                    val parts = line.split(' ')
                    when (parts[0]) {
                        "CLEAN" -> lruEntries[parts[1]] = parts[2].toLong()
                        "REMOVE" -> lruEntries.remove(parts[1])
                    }
                }
            }
            // An entry whose file is gone is dropped, so get never serves it.
            lruEntries.keys.retainAll { valueFile(it).exists() }
            // Opening the writer truncates the journal, so reading must finish first; one CLEAN
            // line is then rewritten for each surviving entry.
            journalWriter = journalFile.writer()
            lruEntries.forEach { (key, length) -> journal("CLEAN $key $length") }
        }
    }
}
