/*
 * Turns preload callbacks into JavaScript for the JsEngine. The viewport size and the cache
 * listener go out through sendMessage under fixed names, while removals and cached offers are
 * evaluated directly as calls on HYPRPreloadController.
 */
package com.draratix.android.sdk.preload

import com.draratix.android.sdk.core.js.JsEngine
import org.json.JSONObject

internal class JsPreloadListener(private val jsEngine: JsEngine) : PreloadControllerSharedInterface {

    override fun reportViewportSize(viewportWidth: Int, viewportHeight: Int) {
        jsEngine.sendMessage("HYPRPreloadController", "new PreloadController($viewportWidth, $viewportHeight)")
    }

    override fun reportCacheListener(obj: Any) {
        jsEngine.sendMessage("HYPRCacheListener", obj)
    }

    override fun reportRemovedInstance(viewModelIdentifier: String) {
        // Quote the identifier so it cannot break out of the JS string literal
        jsEngine.evaluateJavascript("HYPRPreloadController.nativePreloadDidRemove(${JSONObject.quote(viewModelIdentifier)})")
    }

    override fun reportCachedVastOffer(cachedAdJSON: String, adToPreload: JSONObject) {
        // The directive is inlined as its JSON text and the cached ad string as given, so both
        // become literal arguments of the JS call.
        jsEngine.evaluateJavascript("HYPRPreloadController.cachedVastOfferWithDirective($adToPreload, $cachedAdJSON)")
    }
}
