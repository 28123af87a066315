package com.caltato.webview

import android.app.Activity
import com.caltato.webview.internal.WebViewManager
import com.caltato.webview.internal.WebViewSafeBrowsing

object GpmWebView {

    /**
     * Displays a webview given a URL
     * The function accepts optional parameters:
     * @param configuration (a class containing specific parameters to configure the webview)
     * @param additionalHeaders:List<String> (additional headers)
     * @param callback: (used to get callback events for the webview)
     */
    @JvmStatic
    fun showUrl(
        activity: Activity,
        url: String,
        configuration: GpmWebViewConfiguration? = null,
        additionalHeaders: List<String>? = null,
        callback: GpmWebViewCallback? = null
    ) {
        // A null configuration, headers list or callback is forwarded unchanged to WebViewManager.
        WebViewManager.showUrl(activity, url, configuration, additionalHeaders, callback)
    }

    /**
     * Kept under its own name because an overload of showUrl differing only in the defaulted last
     * parameter would make calls that omit it ambiguous. ReplaceWith lets an IDE rewrite the call
     * to showUrl.
     */
    @JvmStatic
    @Deprecated(
        "Deprecated method, use " +
                "GpmWebViewCallback instead of GpmWebViewListener", ReplaceWith(
            "showUrl(activity, url, configuration, additionalHeaders, callback)"
        )
    )
    fun showUrlDeprecated(
        activity: Activity,
        url: String,
        configuration: GpmWebViewConfiguration? = null,
        additionalHeaders: List<String>? = null,
        listener: GpmWebViewListener? = null
    ) {
        // Reaches the same WebViewManager.showUrl entry point, passing a listener instead of a
        // callback.
        WebViewManager.showUrl(activity, url, configuration, additionalHeaders, listener)
    }

    /**
     * Displays a webview given an HTML string
     * The function accepts optional parameters:
     * @param configuration class containing specific parameters to configure the webview
     * @param callback used to get callback events for the webview
     */
    @JvmStatic
    fun showHtmlString(
        activity: Activity,
        htmlString: String,
        configuration: GpmWebViewConfiguration? = null,
        additionalHeaders: List<String>? = null,
        callback: GpmWebViewCallback? = null
    ) {
        // The HTML itself is passed as a string, not a URL or path.
        WebViewManager.showHtmlString(activity, htmlString, configuration, additionalHeaders, callback)
    }

    /**
     * Separate name for the same overload-ambiguity reason as showUrlDeprecated.
     */
    @JvmStatic
    @Deprecated(
        "Deprecated method, use " +
                "GpmWebViewCallback instead of GpmWebViewListener", ReplaceWith(
            "showHtmlString(activity, htmlString, configuration, " +
                    "additionalHeaders, callback)"
        )
    )
    fun showHtmlStringDeprecated(
        activity: Activity,
        htmlString: String,
        configuration: GpmWebViewConfiguration? = null,
        additionalHeaders: List<String>? = null,
        listener: GpmWebViewListener? = null
    ) {
        WebViewManager.showHtmlString(activity, htmlString, configuration, additionalHeaders, listener)
    }

    /**
     * Displays a webview given an HTML file
     * The function accepts optional parameters:
     * @param configuration class containing specific parameters to configure the webview
     * @param callback used to get callback events for the webview
     */
    @JvmStatic
    fun showHtmlFile(
        activity: Activity,
        filepath: String,
        configuration: GpmWebViewConfiguration? = null,
        additionalHeaders: List<String>? = null,
        callback: GpmWebViewCallback? = null
    ) {
        // filepath is forwarded exactly as given.
        WebViewManager.showHtmlFile(activity, filepath, configuration, additionalHeaders, callback)
    }

    @JvmStatic
    @Deprecated(
        "Deprecated method, use " +
                "GpmWebViewCallback instead of GpmWebViewListener", ReplaceWith(
            "showHtmlFile(activity, filepath, configuration, " +
                    "additionalHeaders, callback)"
        )
    )
    fun showHtmlFileDeprecated(
        activity: Activity,
        filepath: String,
        configuration: GpmWebViewConfiguration? = null,
        additionalHeaders: List<String>? = null,
        listener: GpmWebViewListener? = null
    ) {
        WebViewManager.showHtmlFile(activity, filepath, configuration, additionalHeaders, listener)
    }

    /**
     * Shows the webview with safe browsing
     * The function accepts optional parameters:
     * @param configuration class containing specific parameters to configure the webview
     * @param callback used to get callback events for the webview
     */
    @JvmStatic
    fun showSafeBrowsing(
        activity: Activity,
        url: String,
        configuration: GpmSafeBrowsingConfiguration? = null,
        callback: GpmWebViewCallback? = null
    ) {
        // Takes no additional headers, and a GpmSafeBrowsingConfiguration rather than a
        // GpmWebViewConfiguration.
        WebViewSafeBrowsing.showUrl(activity, url, configuration, callback)
    }

    /**
     * Opens a web browser given a URL
     * @param activity the calling activity
     */
    @JvmStatic
    fun openWebBrowser(activity: Activity, url: String) {
        WebViewManager.openWebBrowser(activity, url)
    }

    /**
     * Closes a webview
     * @param activity the activity in which the webview was opened
     */
    @JvmStatic
    fun close(activity: Activity) {
        WebViewManager.close(activity)
    }

    /**
     * Checks if the WebView is currently active
     * @return whether the webview is active
     */
    @JvmStatic
    val isActive: Boolean
        get() = WebViewManager.isActive
    /**
     * GoBack to the previous URL that was loaded
     */
    @JvmStatic
    fun goBack() {
        // goBack, goForward, canGoBack and canGoForward take no activity, unlike close and the
        // layout setters.
        WebViewManager.goBack()
    }
    /**
     * GoForward to the forward URL that was loaded
     */
    @JvmStatic
    fun goForward() {
        WebViewManager.goForward()
    }
    /**
     * Check if can GoBack to display previous URL that was loaded
     * @return whether it is possible to go back
     */
    @JvmStatic
    fun canGoBack(): Boolean {
        return WebViewManager.canGoBack()
    }
    /**
     * Check if can GoForward to display forwarding url that was loaded
     * @return whether it is possible to go forward
     */
    @JvmStatic
    fun canGoForward(): Boolean {
        return WebViewManager.canGoForward()
    }

    @JvmStatic
    fun setPosition(activity: Activity, x: Int, y: Int) {
        // Each layout setter passes the activity along with its values; the position and size
        // getters take none.
        WebViewManager.setPosition(activity, x, y)
    }

    @JvmStatic
    fun setSize(activity: Activity, width: Int, height: Int) {
        WebViewManager.setSize(activity, width, height)
    }

    @JvmStatic
    fun setMargins(activity: Activity, leftMargin: Int, topMargin: Int, rightMargin: Int, bottomMargin: Int) {
        WebViewManager.setMargins(activity, leftMargin, topMargin, rightMargin, bottomMargin)
    }

    @JvmStatic
    fun setOrientation(activity: Activity, orientation: Int) {
        WebViewManager.setOrientation(activity, orientation)
    }

    /**
     * Returns the webview's X position
     */
    @JvmStatic
    val x: Int
        get() = WebViewManager.x
    /**
     * Returns the webview's Y position
     */
    @JvmStatic
    val y: Int
        get() = WebViewManager.y
    /**
     * Returns the webview's width
     */
    @JvmStatic
    val width: Int
        get() = WebViewManager.width
    /**
     * Returns the webview's height
     */
    @JvmStatic
    val height: Int
        get() = WebViewManager.height

    @JvmStatic
    fun executeJavaScript(activity: Activity, script: String) {
        // Forwards to WebViewManager.evaluateJavaScript; no result comes back to the caller.
        WebViewManager.evaluateJavaScript(activity, script)
    }
}
