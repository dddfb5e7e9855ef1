/*
 * Holds one video asset's cache state and turns it into JSON and back for the asset journal;
 * toJSON and fromJSON use the same snake_case keys, so every field survives a round trip.
 */
package com.draratix.android.sdk.api.data

import com.draratix.android.sdk.utility.JsonUtils
import org.json.JSONArray
import org.json.JSONObject

/**
 * The cached state of one video asset, shared by the ads in [adIds].
 */
internal class VastMediaRecord(val url: String) {
    /**
     * A set, so an ad added twice is listed once.
     */
    val adIds: MutableSet<String> = mutableSetOf()
    var isCached = false
    var failureCount = 0
    var filePath: String? = null
    var cacheDate: String? = null
    var assetUrl: String? = null
    var mediaDownloadFailures = 0

    companion object {
        fun toJSON(record: VastMediaRecord): JSONObject = JSONObject()
            .put("url", record.url)
            .put("ad_ids", JSONArray(record.adIds.toList()))
            .put("is_cached", record.isCached)
            .put("failure_count", record.failureCount)
            .put("file_path", record.filePath)
            .put("cache_date", record.cacheDate)
            .put("asset_url", record.assetUrl)
            .put("media_download_failures", record.mediaDownloadFailures)

        fun fromJSON(json: JSONObject) = VastMediaRecord(json.getString("url")).apply {
            // A missing ad_ids array leaves the set empty, and absent numbers and flags read as 0
            // and false.
            json.optJSONArray("ad_ids")?.let { ids -> for (i in 0 until ids.length()) adIds.add(ids.getString(i)) }
            isCached = json.optBoolean("is_cached")
            failureCount = json.optInt("failure_count")
            // toJSON leaves a null field out, because put with a null value removes the key, and
            // the absent key reads back here as null.
            filePath = JsonUtils.optStringOrNull("file_path", json)
            cacheDate = JsonUtils.optStringOrNull("cache_date", json)
            assetUrl = JsonUtils.optStringOrNull("asset_url", json)
            mediaDownloadFailures = json.optInt("media_download_failures")
        }
    }
}
