/*
 * Keeps one journal as a whole text file in the app's files dir, replaced on every write. Write
 * and delete report failure as false; a failed read is logged, reported to the ad server and
 * returned as null.
 */
package com.draratix.android.sdk.utility

import android.content.Context
import com.draratix.android.sdk.analytics.ClientErrorController
import java.io.File
import java.io.IOException

/**
 * A [CacheSerializer] for the journal file [fileName] in the app's files dir.
 */
internal class CacheJournalSerializer(
    private val fileName: String,
    private val clientErrorController: ClientErrorController
) : CacheSerializer {
    private fun file(context: Context) = File(context.filesDir, fileName)

    override fun write(context: Context, data: String): Boolean = try {
        file(context).writeText(data)
        true
    } catch (e: IOException) {
        DraraTixLog.e("Unable to write $fileName", e)
        false
    }

    /**
     * @return the journal's text, or null when there is none or it can't be read
     */
    override fun read(context: Context): String? {
        val file = file(context)
        // A journal that was never written is no error: it reads as null and sends no report.
        if (!file.exists()) return null
        return try {
            file.readText()
        } catch (e: IOException) {
            val message = "Unable to read $fileName"
            DraraTixLog.e(message, e)
            // The report is posted on its own thread, so read still returns null at once.
            clientErrorController.sendClientError(DraraTixErrorType.HYPRErrorTypeCacheJournal, message, 4)
            null
        }
    }

    /**
     * Deleting a journal that does not exist counts as success.
     */
    override fun delete(context: Context): Boolean = file(context).let { !it.exists() || it.delete() }
}
