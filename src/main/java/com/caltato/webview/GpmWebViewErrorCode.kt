/*
 * Error kinds; JSON reports the name, detailCode reports the value.
 */
package com.caltato.webview

enum class GpmWebViewErrorCode(val value: Int) {
    ALREADY_OPEN(1),
    INVALID_URL(2)
}
