/*
 * Reads a cache journal back into a map of records, one JSON object per top-level key, so a
 * journal with top-level keys ad1 and ad2 gives a map with the keys ad1 and ad2.
 */
package com.draratix.android.sdk.preload

import com.draratix.android.sdk.api.data.VastOfferRecord
import com.draratix.android.sdk.utility.CacheSerializer
import com.draratix.android.sdk.utility.DraraTixLog
import org.json.JSONException
import org.json.JSONObject

/**
 * Load the ad cache journal that [writeAdsToDisk] saves.
 *
 * @return a map of ad ids to [VastOfferRecord], empty when the journal is missing or unreadable
 */
internal fun CacheController.loadAdCache(): Map<String, VastOfferRecord> =
    readJournal(adCacheSerializer) { VastOfferRecord.fromJson(it, this) }

/**
 * Read a journal of JSON objects under top-level keys, each turned into a record by [fromJson].
 */
internal fun <T> CacheController.readJournal(serializer: CacheSerializer, fromJson: (JSONObject) -> T): Map<String, T> {
    // No journal file, or one that can't be read, gives an empty map.
    val journal = serializer.read(appContext) ?: return emptyMap()
    return try {
        val json = JSONObject(journal)
        // A JSONException anywhere, whether from the text or from a single record, empties the
        // whole map.
        json.keys().asSequence().associateWith { fromJson(json.getJSONObject(it)) }
    } catch (e: JSONException) {
        DraraTixLog.e("Unable to parse a cache journal", e)
        emptyMap()
    }
}
