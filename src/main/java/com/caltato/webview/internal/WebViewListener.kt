package com.caltato.webview.internal

import android.webkit.WebView

internal interface WebViewListener {
    /**
     * Returns true when the URL was handled and must not be loaded.
     */
    fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean
}
