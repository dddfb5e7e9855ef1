/*
 * Declares what goes back to the JS controller: the viewport size, a cache listener, removed view
 * model instances, and cached offers together with their directive.
 */
package com.draratix.android.sdk.preload

import org.json.JSONObject

/**
 * What the preload part reports to the SDK's JavaScript controller.
 */
internal interface PreloadControllerSharedInterface {
    fun reportViewportSize(viewportWidth: Int, viewportHeight: Int)
    fun reportCacheListener(obj: Any)
    fun reportRemovedInstance(viewModelIdentifier: String)
    fun reportCachedVastOffer(cachedAdJSON: String, adToPreload: JSONObject)
}
