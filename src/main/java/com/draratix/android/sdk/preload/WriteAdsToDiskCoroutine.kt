/*
 * Serializes every entry of the controller's ad cache map into one JSON object under its map key,
 * then writes that string through adCacheSerializer with appContext; a failed write is logged and
 * sent as a cache-journal client error.
 */
package com.draratix.android.sdk.preload

import com.draratix.android.sdk.utility.DraraTixErrorType
import com.draratix.android.sdk.utility.DraraTixLog
import org.json.JSONObject

/**
 * Save the ad cache map to disk as the cache journal.
 */
internal suspend fun CacheController.writeAdsToDisk() {

    // get ads as JSONObject
    val jsonObject = JSONObject()
    for ((key, value) in adCacheMap) {
        val adCacheJsonObject = value.toJson()
        jsonObject.put(key, adCacheJsonObject)
    }

    // write to disk
    val json = jsonObject.toString()

    // The check comes after the JSON is built but before the write, so callers must already be off
    // the main thread.
    assert.runningOnBackgroundThread()
    val success = adCacheSerializer.write(
        appContext,
        json
    )
    if (success) {
        DraraTixLog.d("Cache Journal saved to file")
    } else {
        val errorMessage = "There was an error saving the Ad cache journal"
        DraraTixLog.e(errorMessage)
        clientErrorController.sendClientError(
            DraraTixErrorType.HYPRErrorTypeCacheJournal,
            errorMessage,
            4
        )
    }
}
