/*
 * Drives GpmWebViewPlugin end to end under Robolectric by sending it scheme messages through
 * GpmCommunicatorPlugin, the way Unity would. Each test then checks the web view's shadow, started
 * activities and every response the plug-in sends back. Async requests are followed by idling the
 * main looper, so posted work has run before anything is asserted. Every response is parsed into
 * responses by the listener, and summary() flattens them for comparison. tearDown closes any web
 * view left open, so each test starts with none.
 */
package com.caltato.webviewplugin

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import com.caltato.communicator.GpmCommunicatorPlugin
import com.caltato.communicator.vo.GpmCommunicatorMessage
import com.caltato.webview.GpmWebView
import com.caltato.webview.R
import com.caltato.webview.internal.WebViewManager
import com.unity3d.player.UnityPlayer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GpmWebViewPluginTest {
    private lateinit var activity: Activity
    private val responses = mutableListOf<JSONObject>()

    @Before
    fun setUp() {
        // This activity must be UnityPlayer.currentActivity before any scheme is sent, because
        // tests read started activities from its shadow.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = activity
        // Built only for its effect: requestAsync and requestSync reach a plug-in only through a
        // receiver added for its domain, here GPM_WEBVIEW.
        GpmWebViewPlugin()
        // The listener is static, so it is replaced in every setUp; otherwise responses would go
        // to an earlier test's list.
        GpmCommunicatorPlugin.setResponseListener { responses.add(JSONObject(it.data)) }
    }

    @After
    fun tearDown() {
        // A web view left open would give the next test an ALREADY_OPEN error instead of a fresh
        // open.
        if (WebViewManager.webFragment != null) WebViewManager.closeProcess(null)
    }

    /**
     * The request's data is itself a JSON string, and its inner data is nested again as a string.
     * A null data removes the key, because JSONObject.put with null removes it.
     */
    private fun message(scheme: String, callback: Int, data: JSONObject?) = GpmCommunicatorMessage("GPM_WEBVIEW",
        JSONObject().put("scheme", "gpmwebview://$scheme").put("callback", callback).put("data", data?.toString()).toString(), "")

    private fun send(scheme: String, callback: Int = 0, data: JSONObject? = null) {
        GpmCommunicatorPlugin.requestAsync(message(scheme, callback, data))
        // Without idling, work the plug-in posts to the main thread would not have run when the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Sync answers come back as strings, for example "false" or "0"; this is null if no receiver
     * handles the domain.
     */
    private fun ask(scheme: String) = GpmCommunicatorPlugin.requestSync(message(scheme, 0, null))?.data

    private fun configuration() = JSONObject().put("style", 1).put("navigationBarColor", "#FF0000").put("title", "Shop")
        .put("isNavigationBarVisible", true).put("hasPosition", true).put("positionX", 12).put("positionY", 34)

    private fun show(scheme: String, data: String, ids: JSONObject = JSONObject(), callback: Int = 7) =
        send(scheme, callback, ids.put("data", data).put("schemeList", JSONArray().put("game://")).put("configuration", configuration()))

    /**
     * Throws if no web view fragment is open, so call it only after a successful show.
     */
    private fun webView(): WebView = WebViewManager.webFragment!!.view!!.findViewById(R.id.webview)

    /**
     * Stands in for the browser engine: the page finishes loading, then a link to a listed scheme
     * is followed.
     */
    private fun finishAndFollow(url: String, link: String) {
        val client = shadowOf(webView()).webViewClient
        client.onPageFinished(webView(), url)
        client.shouldOverrideUrlLoading(webView(), link)
    }

    /**
     * Each response becomes [scheme without prefix, callback, callbackType, data, extra]. opt
     * yields null for an absent key, which is why missing fields compare as null.
     */
    private fun summary() = responses.map {
        listOf(it.getString("scheme").removePrefix("gpmwebview://"), it.getInt("callback"), it.opt("callbackType"), it.opt("data"), it.opt("extra"))
    }

    @Test
    fun showSchemesOpenTheWebViewAndReportEachEvent() {
        show("showUrl", "https://example.com/")
        assertEquals("https://example.com/", shadowOf(webView()).lastLoadedUrl)
        assertEquals(listOf(12, 34), listOf(GpmWebView.x, GpmWebView.y))
        finishAndFollow("https://example.com/", "game://reward")
        send("close")
        // Expected order is open (0), page load (2) with the URL, scheme event (3) with the link,
        // then close (1), all under callback 7.
        assertEquals(listOf(listOf("webViewCallback", 7, 0, null, null), listOf("webViewCallback", 7, 2, "https://example.com/", null),
            listOf("webViewCallback", 7, 3, "game://reward", null), listOf("webViewCallback", 7, 1, null, null)), summary())
        assertFalse(responses[0].has("error"))

        show("showHtmlString", "<p>hi</p>", callback = 8)
        assertEquals("<p>hi</p>", shadowOf(webView()).lastLoadData.data)
        send("close")
        show("showHtmlFile", "file:///android_asset/a.html", callback = 9)
        assertEquals("file:///android_asset/a.html", shadowOf(webView()).lastLoadedUrl)
        // drop(4) skips the first session. That leaves open and close for 8, then open for 9,
        // whose close comes only in tearDown.
        assertEquals(listOf(8, 0, 8, 1, 9, 0), responses.drop(4).flatMap { listOf(it.getInt("callback"), it.getInt("callbackType")) })
    }

    @Test
    fun invalidUrlComesBackAsAnOpenEventWithItsError() {
        // An ftp URL is rejected. Only an open event comes back, carrying an error, and no web
        // view stays active.
        show("showUrl", "ftp://example.com/")
        assertEquals(listOf(listOf("webViewCallback", 7, 0, null, null)), summary())
        val error = JSONObject(responses[0].getString("error"))
        assertEquals(listOf("WebViewManager", "INVALID_URL", "Invalid URL."),
            listOf(error.getString("domain"), error.getString("code"), error.getString("message")))
        assertFalse(GpmWebView.isActive)
    }

    @Test
    fun deprecatedShowSchemesAnswerThroughTheirOwnIds() {
        val ids = JSONObject().put("closeCallback", 2).put("pageLoadCallback", 3).put("schemeEvent", 4)
        // Deprecated schemes answer under per-event scheme names and ids with no callbackType. The
        // open answer uses the request's callback (1).
        show("showUrlDeprecated", "https://example.com/", ids, callback = 1)
        finishAndFollow("https://example.com/", "game://reward")
        send("close")
        assertEquals(listOf(listOf("callback", 1, null, null, null), listOf("pageLoadCallback", 3, null, "https://example.com/", null),
            listOf("schemeEvent", 4, null, "game://reward", null), listOf("closeCallback", 2, null, null, "4")), summary())

        show("showHtmlStringDeprecated", "<p>hi</p>", ids, callback = 5)
        assertEquals("<p>hi</p>", shadowOf(webView()).lastLoadData.data)
        // The htmlString web view from the line above is still open, so this second show is
        // answered with an ALREADY_OPEN error.
        show("showHtmlFileDeprecated", "file:///android_asset/a.html", ids, callback = 6)
        val opens = responses.drop(4)
        assertEquals(listOf(5, 6), opens.map { it.getInt("callback") })
        assertEquals("ALREADY_OPEN", JSONObject(opens[1].getString("error")).getString("code"))
    }

    @Test
    fun showSafeBrowsingStartsTheCustomTabAndAnswers() {
        send("showSafeBrowsing", 3, JSONObject().put("url", "https://example.com/")
            .put("configuration", JSONObject().put("navigationBarColor", "#00FF00")))
        val tab = shadowOf(activity).nextStartedActivity
        assertEquals("https://example.com/", tab.dataString)
        // "#00FF00" becomes the opaque ARGB value 0xFF00FF00 in the Custom Tabs toolbar color
        // extra.
        assertEquals(0xFF00FF00.toInt(), tab.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0))
        assertEquals(listOf(listOf("webViewCallback", 3, 0, null, null)), summary())
    }

    @Test
    fun showWebBrowserStartsTheBrowser() {
        send("showWebBrowser", 0, JSONObject().put("url", "https://example.com/news"))
        assertEquals("https://example.com/news", shadowOf(activity).nextStartedActivity.dataString)
        // Opening the external browser sends no answer at all.
        assertEquals(emptyList<Any>(), responses)
    }

    @Test
    fun closeGoBackAndGoForwardReachTheWebView() {
        show("showUrl", "https://example.com/")
        // Two history entries let goBack do something; each call is counted once on the shadow.
        shadowOf(webView()).pushEntryToHistory("https://example.com/")
        shadowOf(webView()).pushEntryToHistory("https://example.com/2")
        send("goBack")
        send("goForward")
        assertEquals(listOf(1, 1), listOf(shadowOf(webView()).goBackInvocations, shadowOf(webView()).goForwardInvocations))
        send("close")
        assertFalse(GpmWebView.isActive)
        assertEquals(listOf(0, 1), responses.map { it.getInt("callbackType") })
    }

    @Test
    fun executeJavaScriptRunsTheScript() {
        show("showUrl", "https://example.com/")
        send("executeJavaScript", 0, JSONObject().put("script", "start()"))
        assertEquals("start()", shadowOf(webView()).lastEvaluatedJavascript)
    }

    @Test
    fun geometrySchemesMoveAndSizeTheWebView() {
        show("showUrl", "https://example.com/")
        send("setPosition", 0, JSONObject().put("x", 30).put("y", 40))
        send("setSize", 0, JSONObject().put("width", 200).put("height", 100))
        assertEquals(listOf("30", "40", "200", "100"), listOf(ask("getX"), ask("getY"), ask("getWidth"), ask("getHeight")))
        send("setMargins", 0, JSONObject().put("left", 1).put("top", 2).put("right", 3).put("bottom", 4))
        // Margins land on the layout params of the fragment view's first child, not on the
        // fragment view itself.
        val params = (WebViewManager.webFragment!!.view as ViewGroup).getChildAt(0).layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(1, 2, 3, 4), listOf(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin))
    }

    @Test
    fun syncSchemesAnswerTheCurrentValues() {
        // Before any show, the flags read "false" and the geometry reads "0".
        assertEquals(listOf("false", "false", "false", "0", "0"),
            listOf(ask("isActive"), ask("canGoBack"), ask("canGoForward"), ask("getWidth"), ask("getX")))
        show("showUrl", "https://example.com/")
        shadowOf(webView()).pushEntryToHistory("https://example.com/")
        shadowOf(webView()).pushEntryToHistory("https://example.com/2")
        assertEquals(listOf("true", "true", "false"), listOf(ask("isActive"), ask("canGoBack"), ask("canGoForward")))
        // Sent through requestSync, close returns null and leaves the web view open.
        assertNull(GpmCommunicatorPlugin.requestSync(message("close", 0, null)))
        assertTrue(GpmWebView.isActive)
    }
}
