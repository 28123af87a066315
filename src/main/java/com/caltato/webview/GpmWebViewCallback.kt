/*
 * Receives webview events with an optional message and exception; by default, ignores them.
 */
package com.caltato.webview

interface GpmWebViewCallback {
    fun onEvent(eventType: GpmWebViewCallbackType, message: String?, exception: GpmWebViewException?) {}
}
