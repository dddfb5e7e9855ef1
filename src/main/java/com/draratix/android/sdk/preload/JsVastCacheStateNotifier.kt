package com.draratix.android.sdk.preload

import com.draratix.android.sdk.core.js.JsEngine

/**
 * This implementation is responsible for sending the JS string for [CacheStateListener]
 * events in order to update the state of the request param manager
 */
internal class JsVastCacheStateNotifier(
    private val jsEngine: JsEngine
) : CacheStateListener {
    override fun setAdState(adState: String) {
        // adState is spliced in verbatim, so it must already be a valid JS expression.
        jsEngine.evaluateJavascript("HYPRRequestParameterManager.updateVastCacheState($adState);")
    }

}
