/*
 * Builds the preload part and starts it. The controller script is evaluated in a new JsEngine, and
 * one NetworkController is shared by the error reporter, the cache and the image cache. The
 * cache's state changes go back into that engine through the notifier set as its listener.
 * Everything runs on one MainScope, and start-up is the started job: cache initialization first,
 * then the screen size report.
 */
package com.draratix.android.sdk

import android.content.Context
import com.draratix.android.sdk.analytics.ClientErrorController
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.core.js.JsEngine
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.preload.CacheApi
import com.draratix.android.sdk.preload.CacheController
import com.draratix.android.sdk.preload.JsVastCacheStateNotifier
import com.draratix.android.sdk.preload.PreloadController
import com.draratix.android.sdk.utility.ImageCacheManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * The start of the SDK's preload part: an app creates it on the main thread with its [context],
 * the controller [script] that the ad server serves, and the url of the ad server's error endpoint.
 */
class DraraTixPreload(context: Context, script: String, errorEndpointUrl: String) {
    private val scope = MainScope()
    /**
     * The script is evaluated here, before the cache and the preload controller that take this
     * engine are built.
     */
    val jsEngine = JsEngine().apply { evaluateJavascript(script) }
    private val networkController = NetworkController()
    internal val cacheController: CacheApi = CacheController(
        ClientErrorController(networkController, errorEndpointUrl),
        context.applicationContext,
        networkController,
        scope,
        ThreadAssert()
    ).apply { setListener(JsVastCacheStateNotifier(jsEngine)) }
    internal val preloadController = PreloadController(
        jsEngine,
        cacheController,
        ImageCacheManager(context.applicationContext, networkController),
        context.applicationContext,
        coroutineScope = scope
    )

    /**
     * Opens the disk cache, loads both journals and reports the screen size to the controller.
     */
    val started: Job = scope.launch {
        cacheController.initialize()
        preloadController.reportScreenSize()
    }
}
