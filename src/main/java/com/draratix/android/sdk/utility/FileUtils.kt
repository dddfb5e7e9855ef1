/*
 * Empties a directory depth first, so each subdirectory is already empty when its own delete runs.
 */
package com.draratix.android.sdk.utility

import java.io.File
import java.io.IOException

object FileUtils {
    /**
     * Deletes everything inside [directory], leaving the directory itself.
     */
    @Throws(IOException::class)
    fun deleteContents(directory: File) {
        // A missing path or a plain file gives no listing and throws.
        val files = directory.listFiles() ?: throw IOException("not a readable directory: $directory")
        for (file in files) {
            if (file.isDirectory) deleteContents(file)
            // The first failed delete stops the walk and leaves the remaining files in place.
            if (!file.delete()) throw IOException("failed to delete file: $file")
        }
    }
}
