/*
 * Declares the preload calls that the JS controller or the SDK make, taking ad ids, asset urls and
 * view model identifiers as plain strings; the tests make them from JS through HYPRCacheListener.
 */
package com.draratix.android.sdk.preload

import com.draratix.android.sdk.webview.WebViewHolder

/**
 * The preload calls of the SDK's JavaScript controller and of the SDK's own code.
 */
internal interface PreloadControllerInterface {
    fun removeInstance(viewModelIdentifier: String)
    fun getPreloadedWebView(viewModelIdentifier: String): WebViewHolder?
    fun storeInstance(viewModelIdentifier: String)
    fun cacheVastAssetForOffer(adId: String, assetURL: String, cancelExistingDownloads: Boolean)
    fun commitVastOffer(adState: String, adId: String)
    fun reportScreenSize()
    fun preloadUIImage(url: String, width: Int, height: Int, scale: Float?, shouldCache: Boolean?, maxWidth: Int?, maxHeight: Int?)
    fun preloadPortraitImage(portraitUrl: String, width: Int, height: Int, shouldCache: Boolean?)
    fun removeVastOffer(adId: String)
    /**
     * The tests expect true once the maps, both journals and the disk cache are emptied.
     */
    fun resetVastCache(): Boolean
    fun retrieveVastOffer(adToPreload: String)
}
