/*
 * Keeps in-memory maps of ad records and media asset records in step with two journal files and a
 * disk cache, and runs video downloads. initialize must come first, on the main thread: it opens
 * the disk cache, loads both journals on the IO scope and copies them into the maps before
 * updateCachedAds runs. Later commits and removals change the maps first and then rewrite the
 * journals, and asset commits notify the listener for every ad. Downloads run as children of
 * supervisorJob and are tracked per url, so cancelDownloads can stop one or all of them.
 */
package com.draratix.android.sdk.preload

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.draratix.android.sdk.analytics.ClientErrorController
import com.draratix.android.sdk.api.data.VastMediaRecord
import com.draratix.android.sdk.api.data.VastOfferRecord
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.utility.AdPreloader
import com.draratix.android.sdk.utility.CacheJournalSerializer
import com.draratix.android.sdk.utility.CacheSerializer
import com.draratix.android.sdk.utility.DraraTixErrorType
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.utility.UrlKeys
import com.draratix.android.sdk.preload.writeAdsToDisk as writeAdsJournal
import java.io.File
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.newCoroutineContext
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Implements CacheApi and is itself a CoroutineScope whose context is the IO scope built below.
 */
internal class CacheController(
    internal val clientErrorController: ClientErrorController,
    internal val appContext: Context,
    networkController: NetworkController,
    internal val diskLruCacheHelper: DiskCache,
    internal val adCacheSerializer: CacheSerializer,
    internal val assetCacheSerializer: CacheSerializer,
    scope: CoroutineScope,
    internal val assert: ThreadAssert,
    private val supervisorJob: Job
) : CacheApi, CoroutineScope {
    /**
     * Adds supervisorJob and Dispatchers.IO to the given scope, so work run with this context is
     * on IO and its job is a child of supervisorJob, which is what cancelDownloads(null) cancels.
     */
    internal val scope = scope + scope.newCoroutineContext(supervisorJob + Dispatchers.IO)
    /**
     * The preloader shares this controller's disk cache and scope.
     */
    internal val preloader = AdPreloader(appContext, clientErrorController, networkController, diskLruCacheHelper, scope)
    /**
     * Held by startVideoCacheJob, so only one video cache job is being set up and started at a
     * time.
     */
    private val videoCacheMutex = Mutex()

    /**
     * Keyed by the raw url, unlike assetCacheMap, which uses UrlKeys.keyFor(url).
     */
    private val jobsByUrl = ConcurrentHashMap<String, Job>()

    /**
     * Coroutines launched directly on the controller therefore run on IO under supervisorJob.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * Uses a default disk cache, two journal serializers with separate file names for ads and
     * assets, and a fresh SupervisorJob.
     */
    constructor(
        clientErrorController: ClientErrorController,
        context: Context,
        networkController: NetworkController,
        scope: CoroutineScope,
        threadAssert: ThreadAssert
    ) : this(
        clientErrorController,
        context,
        networkController,
        DiskLruCacheHelperImpl(context),
        CacheJournalSerializer(
            "draratix_cache_journal_internal_vast",
            clientErrorController
        ),
        CacheJournalSerializer(
            "draratix_cache_journal_internal_asset",
            clientErrorController
        ),
        scope,
        threadAssert,
        SupervisorJob()
    )

    /**
     * A Map of ad ids to current [VastOfferRecord] states
     */
    internal val adCacheMap = ConcurrentHashMap<String, VastOfferRecord>()

    /**
     * A Map of asset keys as [UrlKeys.keyFor] to [VastMediaRecord] states
     */
    internal val assetCacheMap = ConcurrentHashMap<String, VastMediaRecord>()

    /**
     * Set through setListener, and null until then.
     */
    internal var listener: CacheStateListener? = null

    /**
     * Initializes the disk cache and loads the ad and asset cache state into memory
     */
    override suspend fun initialize() {
        // The disk cache is initialized before either journal is read.
        diskLruCacheHelper.initialize()
        val adCache = withContext(scope.coroutineContext) {
            loadAdCache()
        }
        val assetCache = withContext(scope.coroutineContext) {
            loadAssetCache()
        }
        // Runs on the caller's context, which setCacheStateToMemory requires to be the main
        // thread.
        setCacheStateToMemory(adCache, assetCache)
        withContext(Dispatchers.IO) {
            // Runs only after both maps hold the loaded state.
            updateCachedAds()
        }
    }

    /**
     * Replaces the contents of the existing maps instead of the map objects, so views such as the
     * one returned by getAdCache keep showing current data.
     */
    fun setCacheStateToMemory(adCache: Map<String, VastOfferRecord>, assetCache: Map<String, VastMediaRecord>) {
        assert.runningOnMainThread()
        DraraTixLog.d("setCacheStateToMemory")
        adCacheMap.clear()
        adCacheMap.putAll(adCache)
        assetCacheMap.clear()
        assetCacheMap.putAll(assetCache)
    }

    /**
     * clearCache removes the ads from our internal queue and deletes the files on Android's internal storage
     *
     * @return true if the cache was cleared successfully
     */
    override suspend fun clearCache(): Boolean = withContext(Dispatchers.IO) {
        DraraTixLog.d("clearCache")
        // All download jobs are cancelled before the maps are emptied.
        cancelDownloads(null)
        adCacheMap.clear()
        assetCacheMap.clear()
        // Empty journals are written, and then the journal files are deleted below.
        writeAdsToDisk()
        writeAssetsToDisk()
        val cleared = diskLruCacheHelper.clearAll()
        if (!adCacheSerializer.delete(appContext)) {
            DraraTixLog.e("Error deleting file in internal storage")
        }
        if (!assetCacheSerializer.delete(appContext)) {
            DraraTixLog.e("Error deleting file in internal storage")
        }
        // Only the disk cache result is returned, and failed journal deletions are just logged.
        cleared
    }

    /**
     * @return for each cached ad id, whether its asset has been completely cached
     */
    override suspend fun getAdCacheState(): Map<String, Boolean> =
        getAdCache().mapValues { (_, value) ->
            value.mediaAssetUrl?.let { url ->
                getAsset(url).isCached
            } ?: false
        }

    /**
     * A missing id yields a new record that is not added to the map, so a later getAd for the same
     * id creates another one.
     */
    override fun getAd(adId: String): VastOfferRecord = adCacheMap.getOrElse(adId) {
        VastOfferRecord(adId, this)
    }

    /**
     * Builds one JSON object mapping each asset key to its record's JSON, indented by 2, and
     * reports a failed write as a cache journal client error.
     */
    suspend fun writeAssetsToDisk() {
        withContext(scope.coroutineContext) {
            val assetCacheJson = JSONObject()
            for ((key, value) in assetCacheMap) {
                assetCacheJson.put(key, VastMediaRecord.toJSON(value))
            }
            val assetCacheString = assetCacheJson.toString(2)
            DraraTixLog.d("writing the following to asset cache $assetCacheString")
            if (assetCacheSerializer.write(appContext, assetCacheString)) {
                DraraTixLog.d("Cache Journal saved to file")
            } else {
                DraraTixLog.e("There was an error saving the Asset cache journal")
                clientErrorController.sendClientError(
                    DraraTixErrorType.HYPRErrorTypeCacheJournal,
                    "There was an error saving the Asset cache journal",
                    4
                )
            }
        }
    }

    /**
     * Calls the extension imported as writeAdsJournal, because a call to writeAdsToDisk inside
     * this class would resolve to this member and recurse.
     */
    private suspend fun writeAdsToDisk() {
        withContext(scope.coroutineContext) {
            writeAdsJournal()
        }
    }

    /**
     * An unknown url changes nothing and writes no journal.
     */
    override suspend fun setAssetIncomplete(url: String) {
        assetCacheMap[UrlKeys.keyFor(url)]?.let {
            it.isCached = false
            writeAssetsToDisk()
        }
    }

    /**
     * Cancels the download job for [url], or every download job when [url] is null
     */
    override fun cancelDownloads(url: String?) {
        // cancelChildren leaves supervisorJob itself active, so new downloads can start after a
        // full cancel.
        if (url == null) {
            DraraTixLog.d("cancelDownloads()")
            DraraTixLog.d("Jobs being cancelled:")
            supervisorJob.children.forEach { job ->
                DraraTixLog.d(job.toString())
            }
            supervisorJob.cancelChildren()
        } else {
            // Looked up by raw url, and a url with no running job is ignored.
            jobsByUrl[url]?.cancel()
        }
    }

    /**
     * Returns the cached [VastMediaRecord] for [url], or a new one if none is cached
     */
    override fun getAsset(url: String): VastMediaRecord = assetCacheMap.getOrElse(UrlKeys.keyFor(url)) { VastMediaRecord(url) }

    override suspend fun removeAd(adId: String) {
        withContext(Dispatchers.IO) {
            DraraTixLog.d("remove ad with id $adId")
            // The ad leaves the map before removeAdFromAsset runs. The asset journal is then
            // written before the ad journal.
            adCacheMap.remove(adId)
            withContext(scope.coroutineContext) {
                removeAdFromAsset(adId)
            }
            // Both journals are rewritten even when the id was not in the map.
            writeAssetsToDisk()
            writeAdsToDisk()
        }
    }

    /**
     * Scans every asset and returns the first whose adIds holds the id, in map iteration order, or
     * null when none does.
     */
    override fun getAssetForAd(adId: String): VastMediaRecord? = assetCacheMap.values.firstOrNull { it.adIds.contains(adId) }

    override fun getAdCache(): MutableMap<String, VastOfferRecord> {
        assert.runningOnMainThread()
        // A read-only view that reflects later map changes, and its mutators throw
        // UnsupportedOperationException.
        return Collections.unmodifiableMap(adCacheMap)
    }

    override suspend fun commitAd(adId: String, ad: VastOfferRecord) {
        assert.runningOnMainThread()
        adCacheMap[adId] = ad
        writeAdsToDisk()
        // The parameters string is built before switching to the main dispatcher.
        val parameters = ad.getParameters().toString()
        withContext(Dispatchers.Main) {
            notifyAdStateChange(parameters)
        }
    }

    override suspend fun commitAsset(url: String, asset: VastMediaRecord) {
        withContext(Dispatchers.IO) {
            assetCacheMap[UrlKeys.keyFor(url)] = asset
            writeAssetsToDisk()
        }
        withContext(Dispatchers.Main) {
            // Every cached ad is notified, not only the ads registered on this asset.
            getAdCache().values.forEach {
                val parameters = it.getParameters().toString()
                withContext(Dispatchers.Main) {
                    notifyAdStateChange(parameters)
                }
            }
        }
    }

    override suspend fun startVideoCacheJob(url: String, adId: String) {
        coroutineScope {
            // The lock is held until startVideoDownload returns, so video cache jobs
            // start one at a time. Concurrent calls for one url therefore share the record from
            // getOrPut.
            videoCacheMutex.withLock {
                withContext(Dispatchers.IO) {
                    // The asset map key comes from UrlKeys.keyFor, while jobsByUrl below uses the
                    // raw url.
                    val key = UrlKeys.keyFor(url)
                    val asset = assetCacheMap.getOrPut(key) { VastMediaRecord(url) }
                    // the ad is registered on the asset whether or not the asset was already cached
                    asset.adIds.add(adId)
                    withContext(scope.coroutineContext) {
                        // Registered under the url so cancelDownloads(url) can reach this download.
                        jobsByUrl[url] = coroutineContext.job
                        try {
                            startVideoDownload(asset)
                        } finally {
                            // The entry is removed in finally, so it goes away even when the
                            // download fails or is cancelled.
                            jobsByUrl.remove(url)
                        }
                    }
                }
            }
        }
    }

    override fun setListener(listener: CacheStateListener) {
        this.listener = listener
    }

    override suspend fun removeAssetFromDisk(url: String) {
        withContext(scope.coroutineContext) {
            // Asset files are removed by key, so the url goes through UrlKeys.keyFor first.
            val assetKey = UrlKeys.keyFor(url)
            withContext(scope.coroutineContext) {
                removeAssetFromDiskByAssetKey(assetKey)
            }
        }
    }

    override suspend fun loadAdInActivity(activity: AppCompatActivity, url: String): File? =
        withContext(scope.coroutineContext) {
            // Yields null when retrieveAssetFilePath finds no path for the url.
            retrieveAssetFilePath(url, activity)?.let { File(it) }
        }

    override fun close() {
        // Closes only the disk cache and leaves supervisorJob and its running children as they
        // are.
        diskLruCacheHelper.close()
    }
}
