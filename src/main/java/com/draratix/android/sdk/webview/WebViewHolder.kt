/*
 * Holds one WebView and the identifier of the view model whose content it last loaded.
 */
package com.draratix.android.sdk.webview

import android.content.Context
import android.webkit.WebView

/**
 * Holds a WebView, made with [context], that a view model's content is loaded into ahead of use.
 */
class WebViewHolder(context: Context) {
    val webView = WebView(context)
    var viewModelIdentifier: String? = null
        private set

    /**
     * Loads [content], or an empty page when it is null, for the view model [viewModelIdentifier].
     */
    fun loadContent(viewModelIdentifier: String, content: String?) {
        // Set before loading starts, so the identifier reads back at once.
        this.viewModelIdentifier = viewModelIdentifier
        webView.loadDataWithBaseURL(null, content ?: "", "text/html", "UTF-8", null)
    }
}
