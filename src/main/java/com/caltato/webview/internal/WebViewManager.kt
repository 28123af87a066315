package com.caltato.webview.internal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.URLUtil
import com.caltato.webview.GpmWebViewCallback
import com.caltato.webview.GpmWebViewCallbackType
import com.caltato.webview.GpmWebViewConfiguration
import com.caltato.webview.GpmWebViewErrorCode
import com.caltato.webview.GpmWebViewException
import com.caltato.webview.GpmWebViewListener
import java.util.Locale

/**
 * Holds at most one open WebView at a time; webFragment being non-null, or an open still waiting
 * for the UI thread, is what blocks a second open until closeProcess resets it.
 */
internal object WebViewManager {
    private const val TAG = "WebViewManager"
    private const val SCHEME_POSTFIX = "://"

    // WebView instance
    internal var webFragment: WebViewFragment? = null
    @Volatile
    private var opening = false

    // Add event listener to each instance
    private var eventListener: GpmWebViewListener? = null
    /**
     * Only one of eventListener or eventCallback is set by an open call, but both are cleared
     * together in closeProcess.
     */
    private var eventCallback: GpmWebViewCallback? = null

    private var savedSchemeList: MutableList<String>? = null

    // check is webview active
    val isActive: Boolean
        get() = webFragment?.isActive() ?: false

    /**
     * These geometry getters return 0, and isActive returns false, whenever no WebView is open.
     */
    val width: Int
        get() = webFragment?.getWidth() ?: 0

    val height: Int
        get() = webFragment?.getHeight() ?: 0

    val x: Int
        get() = webFragment?.getX() ?: 0

    val y: Int
        get() = webFragment?.getY() ?: 0

    private fun showWebView(activity: Activity,
                            bundle: Bundle,
                            scheme: List<String>? = null,
                            callback: GpmWebViewCallback? = null) {
        // A second open is rejected with ALREADY_OPEN, and the existing callback and scheme list
        // stay in place.
        if (webFragment != null || opening) {
            Logger.w(TAG, "WebView already open.")
            callback?.onEvent(
                GpmWebViewCallbackType.OPEN,
                null,
                GpmWebViewException(
                    TAG,
                    GpmWebViewErrorCode.ALREADY_OPEN,
                    "WebView already open."
                )

            )
            return
        }

        // The callback and schemes are stored before the fragment exists, so scheme and page
        // events raised during the first load can reach them.
        this.eventCallback = callback
        setSchemeEvent(scheme)
        opening = true

        // The fragment is created on the UI thread. OPEN is reported only when
        // WebViewFragment.open returns a fragment, and a null result sends no event.
        activity.runOnUiThread {
            webFragment = WebViewFragment.open(activity, bundle)
            opening = false
            // If run successfully return open event
            if (webFragment != null) {
                callback?.onEvent(GpmWebViewCallbackType.OPEN, null, null)
            }
        }
    }

    /**
     * Same flow as showWebView, but for the older GpmWebViewListener API.
     */
    private fun showWebViewDeprecated(activity: Activity, bundle: Bundle, scheme: List<String>? = null, listener: GpmWebViewListener? = null) {
        if (webFragment != null || opening) {
            Logger.w(TAG, "WebView already open.")
            listener?.onOpenEvent(
                GpmWebViewException(
                    TAG,
                    GpmWebViewErrorCode.ALREADY_OPEN,
                    "WebView already open."
                )
            )
            return
        }

        this.eventListener = listener
        setSchemeEvent(scheme)
        opening = true

        activity.runOnUiThread {
            webFragment = WebViewFragment.open(activity, bundle)
            opening = false
            // If run successfully return open event
            if (webFragment != null) {
                listener?.onOpenEvent(null)
            }
        }
    }

    /**
     * Open a html file in asset folder.
     *
     * @param activity a reference to activity.
     * @param filepath a filepath string. (e.g. file:///android_asset/common/test.html)
     * @param configuration a reference to GpmWebViewConfiguration.
     * @param listener Optional. a reference to GpmWebViewListener.
     */
    fun showHtmlFile(activity: Activity,
                     filepath: String,
                     configuration: GpmWebViewConfiguration? = null,
                     scheme: List<String>? = null,
                     listener: GpmWebViewListener? = null) {
        // check url
        if (!URLUtil.isAssetUrl(filepath)) {
            Logger.w(TAG, "The custom scheme should be started by 'file:///android_asset/'.  ($filepath)")
            listener?.onOpenEvent(
                GpmWebViewException(
                    TAG,
                    GpmWebViewErrorCode.INVALID_URL,
                    "Invalid file path."
                )
            )
            return
        }

        val bundle = Bundle()
        // No "loadType" is put here, unlike showHtmlString, so the fragment gets only "url" for
        // both files and web pages.
        bundle.putString("url", filepath)
        if (configuration != null) {
            // Configuration is optional and passed as a Serializable, so the fragment can read it
            // back from its arguments.
            bundle.putSerializable("configuration", configuration)
        }

        showWebViewDeprecated(activity, bundle, scheme, listener)
    }

    /**
     * Display HTML string directly in WebView
     *
     * @param activity       A reference to activity
     * @param htmlString     HTML string content to be displayed
     * @param configuration  A reference to GpmWebViewConfiguration Optional
     * @param scheme         Custom scheme list to handle Optional
     * @param listener       A reference to GpmWebViewListener Optional
     */
    fun showHtmlString(
        activity: Activity,
        htmlString: String,
        configuration: GpmWebViewConfiguration? = null,
        scheme: List<String>? = null,
        listener: GpmWebViewListener? = null
    ) {
        // Only an empty string is rejected. Any other content, even whitespace, is passed to the
        // fragment as is.
        if (htmlString.isEmpty()) {
            Logger.w(TAG, "Invalid HTML string.")
            listener?.onOpenEvent(
                GpmWebViewException(
                    TAG,
                    GpmWebViewErrorCode.INVALID_URL,
                    "Invalid HTML string."
                )
            )
            return
        }
        
        val bundle = Bundle()
        bundle.putString("htmlString", htmlString)
        bundle.putString("loadType", WebViewLoadType.HTML_STRING.value)
        if (configuration != null) {
            bundle.putSerializable("configuration", configuration)
        }
        
        showWebViewDeprecated(activity, bundle, scheme, listener)
    }

    /**
     * Open a web page.
     *
     * @param activity a reference to activity.
     * @param url an url string. (e.g. http://www.naver.com/)
     * @param configuration a reference to GpmWebViewConfiguration.
     * @param listener Optional. a reference to GpmWebViewListener.
     */
    fun showUrl(activity: Activity,
                url: String,
                configuration: GpmWebViewConfiguration? = null,
                scheme: List<String>? = null,
                listener: GpmWebViewListener? = null) {
        // check url
        if (!URLUtil.isNetworkUrl(url)) {
            Logger.w(TAG, "The custom scheme should be started by 'http://' or 'https://'.  ($url)")
            listener?.onOpenEvent(
                GpmWebViewException(
                    TAG,
                    GpmWebViewErrorCode.INVALID_URL,
                    "Invalid URL."
                )
            )
            return
        }

        val uri = Uri.parse(url)
        if (uri.host.isNullOrEmpty()) {
            Logger.w(TAG, "URL host is empty. ($url)")
            listener?.onOpenEvent(
                GpmWebViewException(
                    TAG,
                    GpmWebViewErrorCode.INVALID_URL,
                    "Invalid URL."
                )
            )
            return
        }

        val bundle = Bundle()
        bundle.putString("url", url)
        if (configuration != null) {
            bundle.putSerializable("configuration", configuration)
        }

        showWebViewDeprecated(activity, bundle, scheme, listener)
    }
    
    // ==================== NEW CALLBACK API ==================== //
    
    /**
     * Open a html file in asset folder using callback.
     *
     * @param activity a reference to activity.
     * @param filepath a filepath string. (e.g. file:///android_asset/common/test.html)
     * @param configuration a reference to GpmWebViewConfiguration.
     * @param scheme Optional. Custom scheme list to handle.
     * @param callback Optional. a reference to GpmWebViewCallback.
     */
    fun showHtmlFile(activity: Activity,
                     filepath: String,
                     configuration: GpmWebViewConfiguration? = null,
                     scheme: List<String>? = null,
                     callback: GpmWebViewCallback? = null) {
        // check url
        if (!URLUtil.isAssetUrl(filepath)) {
            Logger.w(TAG, "The custom scheme should be started by 'file:///android_asset/'.  ($filepath)")
            callback?.onEvent(
                GpmWebViewCallbackType.OPEN,
                null,
                GpmWebViewException(
                    TAG,
                    GpmWebViewErrorCode.INVALID_URL,
                    "Invalid file path."
                )


            )
            return
        }

        val bundle = Bundle()
        bundle.putString("url", filepath)
        if (configuration != null) {
            bundle.putSerializable("configuration", configuration)
        }

        // Same checks as the listener overload, but errors and OPEN go through GpmWebViewCallback
        // with type OPEN.
        showWebView(activity, bundle, scheme, callback)
    }

    /**
     * Display HTML string directly in WebView using callback.
     *
     * @param activity       A reference to activity
     * @param htmlString     HTML string content to be displayed
     * @param configuration  A reference to GpmWebViewConfiguration Optional
     * @param scheme         Custom scheme list to handle Optional
     * @param callback       A reference to GpmWebViewCallback Optional
     */
    fun showHtmlString(
        activity: Activity,
        htmlString: String,
        configuration: GpmWebViewConfiguration? = null,
        scheme: List<String>? = null,
        callback: GpmWebViewCallback? = null
    ) {
        if (htmlString.isEmpty()) {
            Logger.w(TAG, "Invalid HTML string.")
            callback?.onEvent(
                GpmWebViewCallbackType.OPEN,
                null,
                GpmWebViewException(
                    TAG,
                    GpmWebViewErrorCode.INVALID_URL,
                    "Invalid HTML string."
                )
            )
            return
        }
        
        val bundle = Bundle()
        bundle.putString("htmlString", htmlString)
        bundle.putString("loadType", WebViewLoadType.HTML_STRING.value)
        if (configuration != null) {
            bundle.putSerializable("configuration", configuration)
        }
        
        showWebView(activity, bundle, scheme, callback)
    }

    /**
     * Open a web page using callback.
     *
     * @param activity a reference to activity.
     * @param url an url string. (e.g. http://www.naver.com/)
     * @param configuration a reference to GpmWebViewConfiguration.
     * @param scheme Optional. Custom scheme list to handle.
     * @param callback Optional. a reference to GpmWebViewCallback.
     */
    fun showUrl(activity: Activity,
                url: String,
                configuration: GpmWebViewConfiguration? = null,
                scheme: List<String>? = null,
                callback: GpmWebViewCallback? = null) {
        // check url
        if (!URLUtil.isNetworkUrl(url)) {
            Logger.w(TAG, "The custom scheme should be started by 'http://' or 'https://'.  ($url)")
            callback?.onEvent(
                GpmWebViewCallbackType.OPEN,
                null,
                GpmWebViewException(
                    TAG,
                    GpmWebViewErrorCode.INVALID_URL,
                    "Invalid URL."
                )


            )
            return
        }

        val uri = Uri.parse(url)
        if (uri.host.isNullOrEmpty()) {
            Logger.w(TAG, "URL host is empty. ($url)")
            callback?.onEvent(
                GpmWebViewCallbackType.OPEN,
                null,
                GpmWebViewException(
                    TAG,
                    GpmWebViewErrorCode.INVALID_URL,
                    "Invalid URL."
                )

            )
            return
        }

        val bundle = Bundle()
        bundle.putString("url", url)
        if (configuration != null) {
            bundle.putSerializable("configuration", configuration)
        }

        showWebView(activity, bundle, scheme, callback)
    }

    /**
     * Set custom scheme event.
     * @param scheme Scheme list.
     */
    private fun setSchemeEvent(scheme: List<String>?) {
        // A null list leaves any earlier saved list untouched. It is only reset to null in
        // closeProcess.
        if (scheme == null) return
        savedSchemeList = mutableListOf()
        savedSchemeList?.apply {
            for (item: String in scheme) {
                try {
                    val uri: Uri = Uri.parse(item)
                    // Entries with no scheme part, such as "myapp" without a colon, parse to a
                    // null scheme and are skipped.
                    if (uri.scheme != null) {
                        if (!this.contains(uri.scheme + SCHEME_POSTFIX)) {
                            this.add(uri.scheme + SCHEME_POSTFIX)
                        } else {
                            Logger.d(TAG, "already have scheme : $item")
                        }
                    } else {
                        Logger.d(TAG, "scheme Syntax exception : $item")
                    }
                } catch (e: NullPointerException) {
                    Logger.d(TAG, "NullPointerException : " + e.message)
                } catch (e: Exception) {
                    Logger.d(TAG, "Exception : " + e.message)
                }
            }

            // This logs the input entries, not the prefixes that were actually saved.
            for (item: String in scheme)
            Logger.d(TAG, "scheme add : $item")
        }
    }


    /**
     * Change width and height of current WebView.
     *
     * @param activity a reference to activity.
     * @param width webview width.
     * @param height webview height.
     */
    fun setSize(activity: Activity, width: Int, height: Int) {
        // Size, position and margin changes are posted to the UI thread because Android views may
        // only be changed there.
        activity.runOnUiThread(SetSizeRunnable(width, height))
    }

    /**
     * Move webview.
     *
     * @param activity a reference to activity.
     * @param x the x-coordinate of the upper left corner of the webview.
     * @param y the y-coordinate of the upper left corner of the webview.
     */
    fun setPosition(activity: Activity, x: Int, y: Int) {
        activity.runOnUiThread(SetPositionRunnable(x, y))
    }

    /**
     * Move webview and change width and height of webview.
     *
     * @param activity a reference to activity.
     * @param x the x-coordinate of the upper left corner of the webview.
     * @param y the y-coordinate of the upper left corner of the webview.
     * @param width webview width.
     * @param height webview height.
     */
    fun setMargins(activity: Activity, x: Int, y: Int, width: Int, height: Int) {
        activity.runOnUiThread(SetMarginsRunnable(x, y, width, height))
    }

    /**
     * Set orientation of webview.
     *
     * @param activity a reference to activity.
     * @param orientation webview orientation
     */
    fun setOrientation(activity: Activity, orientation: Int) {
        // Returns without posting anything when no WebView is open.
        webFragment ?: kotlin.run {
            Logger.w(TAG, "WebView instance is null.")
            return
        }
        activity.runOnUiThread(SetOrientationRunnable(orientation))
    }

    /**
     * Evaluate javascript in webview.
     *
     * @param activity a reference to activity.
     * @param jsString a javascript url string. (e.g. 'javascript:MPStart()')
     */
    fun evaluateJavaScript(activity: Activity, jsString: String) {
        activity.runOnUiThread(EvaluateJavaScriptRunnable(jsString))
    }

    /**
     * Open web browser
     *
     * @param activity a reference to activity.
     * @param url a url string to open in browser
     */
    fun openWebBrowser(activity: Activity, url: String) {
        try {
            val uri: Uri? = Uri.parse(url)
            if (uri != null) {
                Logger.d(TAG, "openWebBrowser : $url")
                // startActivity throws when no app can handle the URI. The catch below logs that
                // instead of letting it crash the caller.
                activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            } else {
                Logger.w(TAG, "scheme Syntax exception : $url")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.w(TAG, "Exception : " + e.message)
        }
    }

    /**
     * Check whether the url starts with a saved custom scheme and raise the scheme event
     *
     */
    fun shouldHandleCustomSchemeForEvent(url: String): Boolean {
        Logger.d(TAG, "shouldHandleCustomScheme : $url")
        savedSchemeList?.apply {
            for (scheme: String in this) {
                if (url.lowercase(Locale.getDefault()).startsWith(scheme.lowercase(Locale.getDefault()))) {
                    eventListener?.onSchemeEvent(url, null)
                    eventCallback?.onEvent(GpmWebViewCallbackType.SCHEME, url, null)
                    return true
                }
            }
        }
        // Also returned when no scheme list was set.
        return false
    }

    /**
     * Close WebView
     *
     * @param activity a reference to activity
     */
    fun close(activity: Activity) {
        activity.runOnUiThread(CloseRunnable(activity))
    }

    /**
     * Wrap up after close
     */
    fun closeProcess(exception:GpmWebViewException?) {
        Logger.d(TAG, "closeProcess : $exception")
        // Listeners are notified before the state is cleared, so they still fire for this close.
        eventListener?.onCloseEvent(exception)
        eventCallback?.onEvent(GpmWebViewCallbackType.CLOSE, null, exception)

        // Clearing webFragment together with the handlers lets the next show call pass the
        // already-open check.
        savedSchemeList = null

        eventListener = null
        eventCallback = null
        webFragment = null
    }

    /**
     * Raise event to the listener and the callback
     *
     * @param data event data such as the loaded url
     */
    fun raiseCallback(eventType:GpmWebViewCallbackType, data: String?, exception:GpmWebViewException?) {
        // The listener only hears PAGE_LOAD, while the callback receives every event type with its
        // data and exception.
        when(eventType) {
            GpmWebViewCallbackType.PAGE_LOAD-> {
                eventListener?.onPageLoadEvent(data)
            }

            else -> { }
        }
        eventCallback?.onEvent(eventType, data, exception)
    }



    /**
     * Check can go back
     *
     */
    fun canGoBack(): Boolean = (webFragment?.canGoBack() == true)

    /**
     * Go Back
     *
     */
    fun goBack() = webFragment?.goBack()

    /**
     * Check can go forward
     *
     */
    fun canGoForward(): Boolean = (webFragment?.canGoForward() == true)

    /**
     * Go Forward
     *
     */
    fun goForward() = webFragment?.goForward()
}
