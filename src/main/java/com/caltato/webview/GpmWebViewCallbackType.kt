package com.caltato.webview

/**
 * The Unity bridge sends an event's ordinal, so this order is what Unity reads.
 */
enum class GpmWebViewCallbackType {
    OPEN,
    CLOSE,
    PAGE_LOAD,
    SCHEME,
    GO_BACK,
    GO_FORWARD,
    MULTI_WINDOW_OPEN,
    MULTI_WINDOW_CLOSE
}
