package com.caltato.webview.internal

/**
 * Stored under "loadType" in the fragment's arguments; without it the fragment loads "url".
 */
internal enum class WebViewLoadType(val value: String) {
    HTML_STRING("htmlString")
}
