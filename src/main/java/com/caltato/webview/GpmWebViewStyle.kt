package com.caltato.webview

/**
 * The Unity bridge picks a style by its index: 0 full screen, 1 popup.
 */
enum class GpmWebViewStyle {
    FULLSCREEN,
    POPUP
}
