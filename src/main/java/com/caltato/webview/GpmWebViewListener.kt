/*
 * Callback hooks for web view open, page load, close and scheme events; each does nothing by
 * default.
 */
package com.caltato.webview

interface GpmWebViewListener {
    fun onOpenEvent(error: GpmWebViewException?) {}

    fun onPageLoadEvent(url: String?) {}

    fun onCloseEvent(error: GpmWebViewException?) {}

    fun onSchemeEvent(scheme: String?, error: GpmWebViewException?) {}
}
