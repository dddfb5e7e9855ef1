/*
 * Holds one VAST offer's state and turns it into JSON and back for the ad journal. Unlike the
 * media record, it keeps a CacheApi, which getParameters asks whether the offer's media asset is
 * cached. For that reason the ad journal's loader builds each record against the cache controller.
 */
package com.draratix.android.sdk.api.data

import com.draratix.android.sdk.preload.CacheApi
import com.draratix.android.sdk.utility.JsonUtils
import org.json.JSONObject

/**
 * The cached state of one VAST ad offer. [mediaRecords] is the cache that holds its media asset.
 */
internal class VastOfferRecord(val id: String, val mediaRecords: CacheApi) {
    /**
     * Starts as the id; fromJson keeps a stored identifier and falls back to the id when none is
     * stored.
     */
    var identifier: String = id
    var url: String? = null
    var lastParseDate: String? = null
    var tagParseFailures = 0
    var tagDownloadFailures = 0
    var vastJsonString: String? = null
    var mediaAssetUrl: String? = null

    /**
     * The ad's id and whether its media asset is completely cached, as told to the controller.
     */
    fun getParameters(): JSONObject = JSONObject()
        .put("id", id)
        .put("cached", mediaAssetUrl?.let { mediaRecords.getAsset(it).isCached } ?: false)

    /**
     * The keys mix snake_case and camelCase (vastJSONString, mediaAssetURL), and fromJson reads
     * the same spellings, so both must change together.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("identifier", identifier)
        .put("url", url)
        .put("last_parse_date", lastParseDate)
        .put("tag_parse_failures", tagParseFailures)
        .put("tag_download_failures", tagDownloadFailures)
        .put("vastJSONString", vastJsonString)
        .put("mediaAssetURL", mediaAssetUrl)

    fun toJsonString(): String = toJson().toString()

    companion object {
        // A record without an id throws JSONException here; readJournal catches it and returns an
        // empty map for the whole journal.
        fun fromJson(json: JSONObject, mediaRecords: CacheApi) = VastOfferRecord(json.getString("id"), mediaRecords).apply {
            identifier = json.optString("identifier", id)
            url = JsonUtils.optStringOrNull("url", json)
            lastParseDate = JsonUtils.optStringOrNull("last_parse_date", json)
            tagParseFailures = json.optInt("tag_parse_failures")
            tagDownloadFailures = json.optInt("tag_download_failures")
            vastJsonString = JsonUtils.optStringOrNull("vastJSONString", json)
            mediaAssetUrl = JsonUtils.optStringOrNull("mediaAssetURL", json)
        }
    }
}
