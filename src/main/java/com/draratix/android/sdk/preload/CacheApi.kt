/*
 * Declares the cache of VAST offers and their video assets, most of it suspending. Offers are
 * looked up by ad id and assets by url, and in the tests one asset serves several ads.
 */
package com.draratix.android.sdk.preload

import androidx.appcompat.app.AppCompatActivity
import com.draratix.android.sdk.api.data.VastMediaRecord
import com.draratix.android.sdk.api.data.VastOfferRecord
import java.io.File

/**
 * The SDK's access to the cache of VAST offers and their video assets.
 */
internal interface CacheApi {
    suspend fun initialize()
    suspend fun clearCache(): Boolean
    suspend fun getAdCacheState(): Map<String, Boolean>
    fun getAd(adId: String): VastOfferRecord
    suspend fun setAssetIncomplete(url: String)
    fun cancelDownloads(url: String?)
    /**
     * Never null, where getAssetForAd may return null.
     */
    fun getAsset(url: String): VastMediaRecord
    suspend fun removeAd(adId: String)
    fun getAssetForAd(adId: String): VastMediaRecord?
    fun getAdCache(): MutableMap<String, VastOfferRecord>
    suspend fun commitAd(adId: String, ad: VastOfferRecord)
    suspend fun commitAsset(url: String, asset: VastMediaRecord)
    suspend fun startVideoCacheJob(url: String, adId: String)
    fun setListener(listener: CacheStateListener)
    suspend fun removeAssetFromDisk(url: String)
    /**
     * The tests expect null for a url that has no cached file.
     */
    suspend fun loadAdInActivity(activity: AppCompatActivity, url: String): File?
    fun close()
}
