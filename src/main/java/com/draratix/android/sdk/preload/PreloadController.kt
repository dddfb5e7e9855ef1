/*
 * Serves as the native side of ad preloading. On construction it hands itself to the JS layer as
 * the cache listener, and JS-invoked methods then launch coroutines on the injected scope to build
 * WebViews, download VAST assets and images, and read or update ad records through CacheApi.
 * Preloaded WebViews live in a map keyed by view-model identifier, and each can be fetched at most
 * once. Outgoing notices go through the delegated PreloadControllerSharedInterface, which is by
 * default a JsPreloadListener over the same engine. Cache and download work runs in launched
 * coroutines, except resetVastCache, which blocks its caller.
 */
package com.draratix.android.sdk.preload

import android.content.Context
import com.draratix.android.sdk.annotation.RetainMethodSignature
import com.draratix.android.sdk.core.js.JsEngine
import com.draratix.android.sdk.utility.DisplayUtils
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.utility.ImageCacheManager
import com.draratix.android.sdk.utility.JsonUtils
import com.draratix.android.sdk.webview.WebViewHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

internal class PreloadController(
    jsEngine: JsEngine,
    private val cacheController: CacheApi,
    private val imageCacheManager: ImageCacheManager,
    private val applicationContext: Context,
    private val preloadedWebViewMap: MutableMap<String, WebViewHolder> = mutableMapOf(),
    private val coroutineScope: CoroutineScope,
    private val preloadControllerSharedInterface: PreloadControllerSharedInterface = JsPreloadListener(jsEngine)
) : PreloadControllerInterface, PreloadControllerSharedInterface by preloadControllerSharedInterface, CoroutineScope by coroutineScope {

    init {
        // Runs once per instance and registers this controller with the JS side as the cache
        // listener before any other method can be called on it.
        reportCacheListener(this)
    }

    override fun removeInstance(viewModelIdentifier: String) {
        DraraTixLog.d("removeInstance for $viewModelIdentifier")
        preloadedWebViewMap.remove(viewModelIdentifier)
        // JS is notified even when the identifier had no entry, since removing an absent key from
        // the map does nothing.
        reportRemovedInstance(viewModelIdentifier)
    }

    /**
     * Fetches the preloaded WebView for the given identifier, removes it from the stored instances and returns the holder.
     */
    override fun getPreloadedWebView(viewModelIdentifier: String): WebViewHolder? {
        DraraTixLog.d("getPreloadedWebView for $viewModelIdentifier")
        // A present key always yields its holder. The lookup must come before removeInstance,
        // which drops the entry and notifies JS, so a second call with the same identifier returns
        // null.
        return if (preloadedWebViewMap.containsKey(viewModelIdentifier)) {
            DraraTixLog.d("Preloaded WebView found for $viewModelIdentifier")
            val holder = preloadedWebViewMap[viewModelIdentifier]
            removeInstance(viewModelIdentifier)
            holder
        } else {
            null
        }
    }

    /**
     * Creates a new WebViewHolder, loads its content, and stores the WebViewHolder for the given identifier.
     */
    override fun storeInstance(viewModelIdentifier: String) {
        DraraTixLog.d("storeInstance for $viewModelIdentifier")
        // The holder is created and stored only when the coroutine runs, so a getPreloadedWebView
        // call made before then returns null. Storing a repeated identifier replaces the earlier
        // holder.
        launch {
            val preloadWebView = WebViewHolder(applicationContext)
            preloadWebView.loadContent(viewModelIdentifier, null)
            preloadedWebViewMap[viewModelIdentifier] = preloadWebView
        }
    }

    /**
     * Downloads a VAST asset for the given ad, optionally cancelling its existing downloads first.
     */
    @RetainMethodSignature
    override fun cacheVastAssetForOffer(adId: String, assetURL: String, cancelExistingDownloads: Boolean) {
        DraraTixLog.d("cacheVastAssetForOffer adId=$adId cancelExistingDownloads=$cancelExistingDownloads")
        launch {
            // The ad's existing asset record supplies the URL whose downloads are cancelled. If
            // there is no record, nothing is cancelled and the new job still starts.
            if (cancelExistingDownloads) {
                cacheController.getAssetForAd(adId)?.let { cacheController.cancelDownloads(it.url) }
            }
            cacheController.startVideoCacheJob(assetURL, adId)
        }
    }

    /**
     * Updates a VAST ad offer and its media record.
     */
    @RetainMethodSignature
    override fun commitVastOffer(adState: String, adId: String) {
        DraraTixLog.d("commitVastOffer offerState=$adState adId=$adId")
        launch {
            val vastOffer = cacheController.getAd(adId)
            val offerState = JSONObject(adState)

            // Every offer field is overwritten from adState. The identifier and both failure
            // counts use getString/getInt, which throw if a key is absent and end the coroutine
            // before any commit.
            with(vastOffer) {
                identifier = offerState.getString("identifier")
                url = JsonUtils.optStringOrNull("url", offerState)
                lastParseDate = JsonUtils.optStringOrNull("last_parse_date", offerState)
                tagParseFailures = offerState.getInt("tag_parse_failures")
                tagDownloadFailures = offerState.getInt("tag_download_failures")
                vastJsonString = JsonUtils.optStringOrNull("vastJSONString", offerState)
                mediaAssetUrl = JsonUtils.optStringOrNull("mediaAssetURL", offerState)
            }

            // The nested media record is looked up by the newly assigned identifier. Its URL
            // changes only when mediaAssetURL is present, and a missing failure count resets the
            // count to 0.
            val vastMedia = vastOffer.mediaRecords.getAssetForAd(vastOffer.identifier)
            if (vastMedia != null) {
                JsonUtils.optStringOrNull("mediaAssetURL", offerState)?.let {
                    vastMedia.assetUrl = it
                }

                vastMedia.mediaDownloadFailures = offerState.optInt("media_download_failures", 0)
            }

            // The offer is committed first. If it has a media asset URL, the standalone asset
            // record under that key then receives the same URL and failure count and is committed
            // separately.
            cacheController.commitAd(adId, vastOffer)

            vastOffer.mediaAssetUrl?.let { assetId ->
                val vastMediaRecord = cacheController.getAsset(assetId).apply {
                    mediaDownloadFailures = offerState.optInt("media_download_failures")
                    JsonUtils.optStringOrNull("mediaAssetURL", offerState)?.let {
                        this.assetUrl = it
                    }
                }

                cacheController.commitAsset(assetId, vastMediaRecord)
            }
        }
    }

    /**
     * Reports the viewport size that will be used for the creative rendering.
     */
    override fun reportScreenSize() {
        //TODO should each ad report the screen size in case of multiple orientations?
        val viewport = applicationContext.resources.displayMetrics
        // The whole display is measured, and each dimension is converted by
        // DisplayUtils.convertPixels before being sent as the PreloadController constructor
        // arguments.
        val viewportWidth = DisplayUtils.convertPixels(viewport.widthPixels, applicationContext)
        val viewportHeight = DisplayUtils.convertPixels(viewport.heightPixels, applicationContext)

        this.reportViewportSize(viewportWidth, viewportHeight)
    }

    /**
     * Caches a UI image.
     */
    @RetainMethodSignature
    override fun preloadUIImage(url: String, width: Int, height: Int, scale: Float?, shouldCache: Boolean?, maxWidth: Int?, maxHeight: Int?) {
        launch {
            // Caching is handed to imageCacheManager with the URL alone and runs off the calling
            // thread.
            imageCacheManager.cacheImage(url)
        }
    }

    /**
     * Caches a portrait image.
     */
    @RetainMethodSignature
    override fun preloadPortraitImage(portraitUrl: String, width: Int, height: Int, shouldCache: Boolean?) {
        launch {
            imageCacheManager.cacheImage(portraitUrl)
        }
    }

    /**
     * Removes a cached VastOffer.
     */
    @RetainMethodSignature
    override fun removeVastOffer(adId: String) {
        launch {
            // Returns before the record is gone, because removal happens only when the coroutine
            // runs.
            cacheController.removeAd(adId)
        }
    }

    /**
     * Clears the VAST cache, blocking until done.
     */
    override fun resetVastCache(): Boolean {
        DraraTixLog.d("resetVastCache")

        // Blocks the calling thread until clearCache finishes on the IO dispatcher and returns its
        // Boolean as the result.
        return runBlocking(Dispatchers.IO) {
            cacheController.clearCache()
        }
    }

    /**
     * Retrieves a cached VastOffer record, updates its tag URL if changed and reports it.
     */
    @RetainMethodSignature
    override fun retrieveVastOffer(adToPreload: String) {
        launch {
            val adToPreloadJsonObject = JSONObject(adToPreload)
            val offerId = adToPreloadJsonObject.getString("id")
            val storedOffer = cacheController.getAd(offerId)
            // The id key is required, and vast_tag_url defaults to an empty string, which keeps
            // the stored URL. For example, a stored url "a" with an incoming "b" is set to "b" and
            // committed, while an incoming "" or "a" causes no commit.
            val vastTagUrl = adToPreloadJsonObject.optString("vast_tag_url")

            if (vastTagUrl.isNotEmpty() && vastTagUrl != storedOffer.url) {
                storedOffer.url = vastTagUrl
                cacheController.commitAd(offerId, storedOffer)
            }

            // The offer is reported whether or not it changed, paired with the original directive
            // object.
            reportCachedVastOffer(storedOffer.toJsonString(), adToPreloadJsonObject)
        }
    }
}
