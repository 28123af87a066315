package com.caltato.webview.internal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.URLUtil
import com.caltato.webview.GpmSafeBrowsingConfiguration
import com.caltato.webview.GpmWebViewCallback
import com.caltato.webview.GpmWebViewCallbackType
import com.caltato.webview.GpmWebViewErrorCode
import com.caltato.webview.GpmWebViewException

/**
 * Opens a URL in the browser's Custom Tab, where the app can't reach into the page. The tab is
 * launched by its documented intent: an ACTION_VIEW whose extras hold the session (null when there
 * is none) and the toolbar colour.
 */
internal object WebViewSafeBrowsing {
    private const val TAG = "WebViewSafeBrowsing"
    private const val EXTRA_SESSION = "android.support.customtabs.extra.SESSION"
    private const val EXTRA_TOOLBAR_COLOR = "android.support.customtabs.extra.TOOLBAR_COLOR"

    fun showUrl(activity: Activity,
                url: String,
                configuration: GpmSafeBrowsingConfiguration?,
                callback: GpmWebViewCallback?) {
        if (!URLUtil.isNetworkUrl(url)) {
            Logger.w(TAG, "The url should be started by 'http://' or 'https://'.  ($url)")
            callback?.onEvent(
                GpmWebViewCallbackType.OPEN,
                null,
                GpmWebViewException(TAG, GpmWebViewErrorCode.INVALID_URL, "Invalid URL.")
            )
            return
        }

        val session = Bundle()
        session.putBinder(EXTRA_SESSION, null)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.putExtras(session)
        val color = (configuration ?: GpmSafeBrowsingConfiguration.Builder().build()).navigationBarColor
        intent.putExtra(EXTRA_TOOLBAR_COLOR, color)
        try {
            activity.startActivity(intent)
            callback?.onEvent(GpmWebViewCallbackType.OPEN, null, null)
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.w(TAG, "Exception : " + e.message)
        }
    }
}
