/*
 * Drives the GpmWebView API under Robolectric against the real web view fragment and dialog, then
 * checks the results through shadows of the WebView, the activity and system services. The
 * callback stores each event type and message in events, and each exception in errors at the same
 * index, so errorCode(i) reads the error of the i-th event. Page loads and navigations are faked
 * by calling the web view client and chrome client directly, and posted UI work only runs when the
 * main looper is idled.
 */
package com.caltato.webview

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import com.caltato.webview.internal.Logger
import com.caltato.webview.internal.WebViewManager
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
import org.robolectric.shadows.ShadowLog
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class GpmWebViewTest {
    private lateinit var activity: Activity
    private val events = mutableListOf<Pair<GpmWebViewCallbackType, String?>>()
    private val errors = mutableListOf<GpmWebViewException?>()
    /**
     * Every event is recorded, including ones that carry an error, so tests can assert both the
     * exact order of events and which of them failed.
     */
    private val callback = object : GpmWebViewCallback {
        override fun onEvent(eventType: GpmWebViewCallbackType, message: String?, exception: GpmWebViewException?) {
            events.add(eventType to message)
            errors.add(exception)
        }
    }

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        // The open fragment is held in WebViewManager.webFragment across tests. A second open is
        // refused with ALREADY_OPEN, so a test that leaves one open would break the next test.
        if (WebViewManager.webFragment != null) WebViewManager.closeProcess(null)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Fails with a null-pointer error when no fragment is open or it has no view yet, so call it
     * only after open and idle.
     */
    private fun root(): View = WebViewManager.webFragment!!.view!!

    private fun webView(): WebView = root().findViewById(R.id.webview)

    /**
     * The shadow WebView does not load pages itself. Calling onPageFinished directly is what
     * raises PAGE_LOAD and refreshes the back and forward buttons.
     */
    private fun finishPage(url: String) {
        shadowOf(webView()).webViewClient.onPageFinished(webView(), url)
    }

    /**
     * Returns the client's answer: true means the URL was handled, such as by a scheme event or a
     * started activity, and is not loaded in the web view.
     */
    private fun navigate(url: String): Boolean =
        shadowOf(webView()).webViewClient.shouldOverrideUrlLoading(webView(), url)

    private fun open(configuration: GpmWebViewConfiguration? = null, scheme: List<String>? = null) {
        // Idling lets the fragment's posted setup run, so its view and web view exist when the
        // caller inspects them.
        GpmWebView.showUrl(activity, "https://example.com/", configuration, scheme, callback)
        idle()
    }

    private fun click(id: Int) {
        root().findViewById<View>(id).performClick()
        idle()
    }

    private fun pressBack() {
        // Only the key-down event is sent, to the fragment's dialog. It either goes back in the
        // history or, on the first page, closes the dialog.
        WebViewManager.webFragment!!.dialog!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        idle()
    }

    private fun types() = events.map { it.first }

    /**
     * toJson puts the error code's name, such as "INVALID_URL", under "code".
     */
    private fun errorCode(index: Int) = errors[index]!!.toJson().getString("code")

    @Test
    fun showUrlOpensLoadsAndCloses() {
        open()
        assertTrue(GpmWebView.isActive)
        assertEquals("https://example.com/", shadowOf(webView()).lastLoadedUrl)
        // Pages are opened in mixed-content compatibility mode.
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView().settings.mixedContentMode)
        finishPage("https://example.com/")
        GpmWebView.close(activity)
        idle()
        // PAGE_LOAD carries the finished URL as its message, and OPEN and CLOSE carry none.
        assertEquals(listOf(GpmWebViewCallbackType.OPEN to null, GpmWebViewCallbackType.PAGE_LOAD to "https://example.com/",
            GpmWebViewCallbackType.CLOSE to null), events)
        assertFalse(GpmWebView.isActive)
    }

    @Test
    fun showHtmlStringLoadsTheMarkup() {
        GpmWebView.showHtmlString(activity, "<p>hi</p>", callback = callback)
        idle()
        assertEquals("<p>hi</p>", shadowOf(webView()).lastLoadData.data)
        assertEquals(listOf(GpmWebViewCallbackType.OPEN to null), events)
        // With no configuration, the navigation bar uses the default colour #4B96E6 and the
        // forward button is hidden.
        assertEquals(Color.parseColor("#4B96E6"), (root().findViewById<View>(R.id.navigation_bar).background as ColorDrawable).color)
        assertEquals(View.GONE, root().findViewById<View>(R.id.forward_button).visibility)
    }

    @Test
    fun showHtmlFileLoadsTheAsset() {
        GpmWebView.showHtmlFile(activity, "file:///android_asset/index.html", callback = callback)
        idle()
        assertEquals("file:///android_asset/index.html", shadowOf(webView()).lastLoadedUrl)
        assertEquals(listOf(GpmWebViewCallbackType.OPEN to null), events)
    }

    @Test
    fun invalidInputIsRefusedWithInvalidUrl() {
        GpmWebView.showUrl(activity, "ftp://example.com/file", callback = callback)
        GpmWebView.showUrl(activity, "http:///nohost", callback = callback)
        GpmWebView.showHtmlString(activity, "", callback = callback)
        GpmWebView.showHtmlFile(activity, "file:///sdcard/page.html", callback = callback)
        idle()
        assertEquals(List(4) { GpmWebViewCallbackType.OPEN to null }, events)
        assertEquals(List(4) { "INVALID_URL" }, events.indices.map { errorCode(it) })
        assertFalse(GpmWebView.isActive)
    }

    @Test
    fun secondOpenIsRefusedAndCloseAllowsANewOne() {
        open()
        // The second open raises OPEN with ALREADY_OPEN at index 1. Index 0 is the first open,
        // which has no error.
        open()
        assertEquals("ALREADY_OPEN", errorCode(1))
        GpmWebView.close(activity)
        idle()
        events.clear()
        errors.clear()
        open()
        assertEquals(listOf(GpmWebViewCallbackType.OPEN to null), events)
        assertTrue(GpmWebView.isActive)
    }

    @Test
    fun deprecatedListenerHearsEveryEvent() {
        val heard = mutableListOf<String>()
        val listener = object : GpmWebViewListener {
            override fun onOpenEvent(error: GpmWebViewException?) { heard.add("open $error") }
            override fun onPageLoadEvent(url: String?) { heard.add("load $url") }
            override fun onSchemeEvent(scheme: String?, error: GpmWebViewException?) { heard.add("scheme $scheme") }
            override fun onCloseEvent(error: GpmWebViewException?) { heard.add("close $error") }
        }
        @Suppress("DEPRECATION")
        GpmWebView.showUrlDeprecated(activity, "https://example.com/", null, listOf("game://"), listener)
        idle()
        finishPage("https://example.com/")
        navigate("game://reward")
        GpmWebView.close(activity)
        idle()
        assertEquals(listOf("open null", "load https://example.com/", "scheme game://reward", "close null"), heard)
    }

    @Test
    fun registeredSchemeRaisesSchemeAndIsNotLoaded() {
        open(scheme = listOf("game", "game://", "noscheme"))
        assertTrue(navigate("GAME://reward?id=1"))
        assertEquals(GpmWebViewCallbackType.SCHEME to "GAME://reward?id=1", events.last())
        assertEquals("https://example.com/", shadowOf(webView()).lastLoadedUrl)
    }

    @Test
    fun otherNavigationsStayOrStartActivities() {
        open()
        // Web and javascript: URLs are left to the web view (false) and raise no event.
        assertFalse(navigate("https://example.com/next"))
        assertFalse(navigate("javascript:void(0)"))

        // The intent's package is not installed, so the market details page for that package is
        // opened instead.
        assertTrue(navigate("intent://open#Intent;scheme=game;package=com.example.game;end"))
        assertEquals(Uri.parse("market://details?id=com.example.game"), shadowOf(activity).nextStartedActivity.data)

        val pm = shadowOf(activity.packageManager)
        val main = ComponentName("com.example.game", "com.example.game.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // Once the package has a launcher activity, the intent is started for that package with
        // the BROWSABLE category added.
        assertTrue(navigate("intent://open#Intent;scheme=game;package=com.example.game;end"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("com.example.game", started.`package`)
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE))

        assertTrue(navigate("market://details?id=com.example.other"))
        assertEquals("market://details?id=com.example.other", shadowOf(activity).nextStartedActivity.data.toString())
        assertTrue(navigate("tel:123"))
        assertEquals("tel:123", shadowOf(activity).nextStartedActivity.data.toString())

        // With no app to handle them, the links stay in the web view instead of crashing it.
        shadowOf(activity.application).checkActivities(true)
        assertFalse(navigate("market://details?id=com.example.other"))
        assertFalse(navigate("tel:123"))
        assertEquals(listOf(GpmWebViewCallbackType.OPEN), types())
    }

    @Test
    fun configurationShapesTheDialog() {
        // A cookie is set beforehand so that isClearCookie(true) can be seen to remove it.
        CookieManager.getInstance().setCookie("https://example.com/", "a=1")
        open(GpmWebViewConfiguration.Builder().title("Shop").navigationBarColor(Color.RED).isForwardButtonVisible(true)
            .isBackButtonVisible(false).isClearCookie(true).isClearCache(true).userAgentString("GameAgent").orientation(4).build())
        // The configuration's orientation 4 is expected to end as SCREEN_ORIENTATION_LANDSCAPE on
        // the activity.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        assertEquals("Shop", root().findViewById<TextView>(R.id.title_view).text.toString())
        assertEquals(Color.RED, (root().findViewById<View>(R.id.navigation_bar).background as ColorDrawable).color)
        assertEquals(View.GONE, root().findViewById<View>(R.id.back_button).visibility)
        assertEquals(View.VISIBLE, root().findViewById<View>(R.id.forward_button).visibility)
        assertNull(CookieManager.getInstance().getCookie("https://example.com/"))
        assertTrue(shadowOf(webView()).wasClearCacheCalled())
        assertEquals("GameAgent", webView().settings.userAgentString)
        GpmWebView.close(activity)
        idle()

        open(GpmWebViewConfiguration.Builder().isNavigationBarVisible(false).build())
        assertEquals(View.GONE, root().findViewById<View>(R.id.navigation_bar).visibility)
        // With the navigation bar hidden, the content's left margin is 0.
        assertEquals(0, margins(root()).leftMargin)
    }

    /**
     * Reads the layout params of the root view's first child, where the size, position and margins
     * are applied.
     */
    private fun margins(root: View) = ((root as ViewGroup).getChildAt(0).layoutParams as FrameLayout.LayoutParams)

    @Test
    fun popupPlacesTheDialogByPositionSizeAndMargins() {
        open(GpmWebViewConfiguration.Builder().style(GpmWebViewStyle.POPUP).build())
        // A popup with no geometry gets a margin of 50 on every side.
        assertEquals(listOf(50, 50, 50, 50), margins(root()).let { listOf(it.leftMargin, it.topMargin, it.rightMargin, it.bottomMargin) })
        GpmWebView.close(activity)
        idle()

        val decor = activity.window.decorView
        open(GpmWebViewConfiguration.Builder().style(GpmWebViewStyle.POPUP).hasPosition(true).positionX(10).positionY(20)
            .hasSize(true).sizeWidth(100).sizeHeight(80).build())
        // Position and size become margins. Left and top are 10 and 20, right is width - (10 +
        // 100) and bottom is height - (20 + 80). For example, a 320-wide decor view gives a right
        // margin of 210.
        assertEquals(listOf(10, 20, decor.width - 110, decor.height - 100),
            margins(root()).let { listOf(it.leftMargin, it.topMargin, it.rightMargin, it.bottomMargin) })
        GpmWebView.close(activity)
        idle()

        open(GpmWebViewConfiguration.Builder().style(GpmWebViewStyle.POPUP).hasPosition(true).hasMargins(true)
            .marginsLeft(1).marginsTop(2).marginsRight(3).marginsBottom(4).build())
        // When margins are set, they win over the position.
        assertEquals(listOf(1, 2, 3, 4), margins(root()).let { listOf(it.leftMargin, it.topMargin, it.rightMargin, it.bottomMargin) })
    }

    @Test
    fun historyNavigationThroughApiButtonsAndBackKey() {
        open(GpmWebViewConfiguration.Builder().isForwardButtonVisible(true).build())
        val back = root().findViewById<View>(R.id.back_button)
        val forward = root().findViewById<View>(R.id.forward_button)
        finishPage("https://example.com/")
        // On the first page, both buttons are disabled at alpha 0.3. goForward and the forward
        // button then do nothing: the web view's goForward is called 0 times.
        assertEquals(listOf(false, 0.3f, false, 0.3f), listOf(back.isEnabled, back.alpha, forward.isEnabled, forward.alpha))
        GpmWebView.goForward()
        click(R.id.forward_button)
        assertEquals(0, shadowOf(webView()).goForwardInvocations)

        // The shadow's history is filled by hand. After the second page finishes, back is enabled
        // at alpha 1.
        shadowOf(webView()).pushEntryToHistory("https://example.com/")
        shadowOf(webView()).pushEntryToHistory("https://example.com/2")
        finishPage("https://example.com/2")
        assertEquals(listOf(true, 1f, false, 0.3f), listOf(back.isEnabled, back.alpha, forward.isEnabled, forward.alpha))
        click(R.id.back_button)
        finishPage("https://example.com/")
        assertTrue(GpmWebView.canGoForward())
        // After going back to the first page, only forward is possible, and the forward button is
        // enabled at alpha 1.
        assertEquals(listOf(false, true, 1f), listOf(GpmWebView.canGoBack(), forward.isEnabled, forward.alpha))
        click(R.id.forward_button)
        GpmWebView.goBack()
        GpmWebView.goForward()
        pressBack()
        // Back is called three times (button, API, back key) and forward twice (button, API), but
        // only three GO_ events are raised. The back key does not close the dialog while there is
        // history to go back to.
        assertEquals(listOf(3, 2), listOf(shadowOf(webView()).goBackInvocations, shadowOf(webView()).goForwardInvocations))
        assertEquals(listOf(GpmWebViewCallbackType.GO_BACK, GpmWebViewCallbackType.GO_FORWARD, GpmWebViewCallbackType.GO_BACK),
            types().filter { it != GpmWebViewCallbackType.PAGE_LOAD }.drop(1))
        assertTrue(GpmWebView.isActive)
    }

    @Test
    fun geometrySettersAndQueries() {
        open(GpmWebViewConfiguration.Builder().style(GpmWebViewStyle.POPUP).build())
        GpmWebView.setPosition(activity, 30, 40)
        GpmWebView.setSize(activity, 200, 100)
        // The setters post their work to the UI thread, so nothing changes until the looper is
        // idled.
        idle()
        assertEquals(30, GpmWebView.x)
        assertEquals(40, GpmWebView.y)
        assertEquals(listOf(200, 100), margins(root()).let { listOf(it.width, it.height) })
        assertEquals(listOf(200, 100), listOf(GpmWebView.width, GpmWebView.height))
        GpmWebView.setMargins(activity, 5, 6, 7, 8)
        idle()
        // Setting margins replaces the fixed width with MATCH_PARENT.
        assertEquals(listOf(5, 6, 7, 8, ViewGroup.LayoutParams.MATCH_PARENT),
            margins(root()).let { listOf(it.leftMargin, it.topMargin, it.rightMargin, it.bottomMargin, it.width) })
        assertTrue(GpmWebView.isActive)
        GpmWebView.close(activity)
        idle()
        // After close, the reported position and size all return to 0.
        assertEquals(listOf(0, 0, 0, 0), listOf(GpmWebView.x, GpmWebView.y, GpmWebView.width, GpmWebView.height))
        assertFalse(GpmWebView.isActive)
    }

    @Test
    fun setOrientationTurnsTheActivity() {
        // With nothing open, setOrientation leaves the activity unchanged. With a fragment open
        // and the looper idled, the same call sets landscape.
        GpmWebView.setOrientation(activity, 4)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        open()
        GpmWebView.setOrientation(activity, 4)
        idle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
    }

    @Test
    fun executeJavaScriptRunsInThePage() {
        open()
        GpmWebView.executeJavaScript(activity, "start()")
        idle()
        // The script is passed to evaluateJavascript on the page's web view.
        assertEquals("start()", shadowOf(webView()).lastEvaluatedJavascript)
    }

    @Test
    fun closeButtonAndBackKeyOnFirstPageClose() {
        open()
        // On the first page, both the close button and the back key close the dialog and raise
        // CLOSE.
        click(R.id.close_button)
        assertEquals(GpmWebViewCallbackType.CLOSE, types().last())
        assertFalse(GpmWebView.isActive)
        open()
        pressBack()
        assertEquals(listOf(GpmWebViewCallbackType.OPEN, GpmWebViewCallbackType.CLOSE, GpmWebViewCallbackType.OPEN,
            GpmWebViewCallbackType.CLOSE), types())
    }

    @Test
    fun windowOpenMakesASubWebViewThatTheCloseButtonCloses() {
        open(GpmWebViewConfiguration.Builder().supportMultipleWindows(true).build())
        val main = webView()
        // The message's transport is how onCreateWindow hands back the new web view. Returning
        // true means a window was made.
        val message = Message.obtain(Handler(Looper.getMainLooper()))
        message.obj = main.WebViewTransport()
        assertTrue(shadowOf(main).webChromeClient.onCreateWindow(main, false, true, message))
        val sub = (message.obj as WebView.WebViewTransport).webView
        // The sub web view is added inside the main one. The close button then runs window.close()
        // in it instead of closing the dialog, so the dialog stays active.
        assertEquals(main, sub.parent)
        click(R.id.close_button)
        assertEquals("window.close();", shadowOf(sub).lastEvaluatedJavascript)
        assertEquals(listOf(GpmWebViewCallbackType.OPEN, GpmWebViewCallbackType.MULTI_WINDOW_OPEN,
            GpmWebViewCallbackType.MULTI_WINDOW_CLOSE), types())
        assertTrue(GpmWebView.isActive)
    }

    @Test
    fun fileChooserStartsAPickerAndCancelsTheOldCallback() {
        open()
        val received = mutableListOf<Array<Uri>?>()
        val paths = ValueCallback<Array<Uri>> { received.add(it) }
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val chrome = shadowOf(webView()).webChromeClient
        assertTrue(chrome.onShowFileChooser(webView(), paths, params))
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        // The picker is started for a result with request code 1002.
        assertEquals(1002, started.requestCode)
        assertTrue(chrome.onShowFileChooser(webView(), paths, params))
        // Opening a second chooser hands null to the callback still waiting from the first, so
        // exactly one null is received.
        assertEquals(listOf<Array<Uri>?>(null), received)
    }

    @Test
    fun downloadsGoToTheDownloadManager() {
        open()
        // The download listener hands the URL to the system DownloadManager, and the URL then
        // shows up in its query.
        shadowOf(webView()).downloadListener.onDownloadStart("https://example.com/a.zip", "Agent", null, "application/zip", 10)
        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val cursor = dm.query(DownloadManager.Query())
        val downloads = mutableListOf<String>()
        while (cursor.moveToNext()) downloads.add(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI)))
        assertEquals("https://example.com/a.zip", downloads.last())
    }

    @Test
    fun pagePermissionRequestsAreGrantedWhatTheAppHolds() {
        open()
        var granted: List<String>? = null
        fun request(vararg resources: String) = object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse("https://example.com/")
            override fun getResources() = resources
            override fun grant(resources: Array<out String>) { granted = resources.toList() }
            override fun deny() { granted = emptyList() }
        }
        // The app holds only the camera permission. A request for video and audio is granted video
        // only. An audio-only request gets nothing, which the fake records as an empty list
        // whether it was denied or granted nothing.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(webView()).webChromeClient.onPermissionRequest(request(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted)
        shadowOf(webView()).webChromeClient.onPermissionRequest(request(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        assertEquals(emptyList<String>(), granted)
    }

    @Test
    fun openWebBrowserStartsAViewIntent() {
        GpmWebView.openWebBrowser(activity, "https://example.com/news")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.com/news", started.dataString)
    }

    @Test
    fun showSafeBrowsingStartsTheCustomTab() {
        // The Custom Tab intent carries the session key (even with a null binder) and the
        // configured toolbar colour.
        GpmWebView.showSafeBrowsing(activity, "https://example.com/", GpmSafeBrowsingConfiguration.Builder().navigationBarColor(Color.BLUE).build(), callback)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("https://example.com/", started.dataString)
        assertTrue(started.extras!!.containsKey("android.support.customtabs.extra.SESSION"))
        assertEquals(Color.BLUE, started.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0))
        // With no configuration, the default colour #4B96E6 is used. This call has no callback, so
        // it adds no event.
        GpmWebView.showSafeBrowsing(activity, "https://example.com/")
        assertEquals(Color.parseColor("#4B96E6"), shadowOf(activity).nextStartedActivity.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0))
        // A non-web URL starts no activity. The second recorded OPEN carries INVALID_URL.
        GpmWebView.showSafeBrowsing(activity, "game://x", null, callback)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(listOf(GpmWebViewCallbackType.OPEN, GpmWebViewCallbackType.OPEN), types())
        assertEquals("INVALID_URL", errorCode(1))
    }

    @Test
    fun exceptionJsonFollowsTheCauseChain() {
        val io = IOException("disk", IllegalStateException("full"))
        val json = GpmWebViewException("Test", GpmWebViewErrorCode.INVALID_URL, "outer", io).toJson()
        assertEquals("Test", json.getString("domain"))
        assertEquals("INVALID_URL", json.getString("code"))
        assertEquals("outer", json.getString("message"))
        val cause = json.getJSONObject("error")
        // A cause that is not a GpmWebViewException is written with its class's text as the
        // domain, -1 as the code, and its own cause nested under "error".
        assertEquals("class java.io.IOException", cause.getString("domain"))
        assertEquals(-1, cause.getInt("code"))
        assertEquals("full", cause.getJSONObject("error").getString("message"))

        val inner = GpmWebViewException("Inner", GpmWebViewErrorCode.ALREADY_OPEN, "open")
        val wrapper = GpmWebViewException("Outer", GpmWebViewErrorCode.INVALID_URL, "wrap", inner)
        // detailDomain and detailCode come from a GpmWebViewException cause, and its JSON nests
        // under "error" with its code name. Without a cause, the "error" key is absent.
        assertEquals("Inner", wrapper.detailDomain)
        assertEquals(GpmWebViewErrorCode.ALREADY_OPEN.value, wrapper.detailCode)
        assertEquals("ALREADY_OPEN", JSONObject(wrapper.toString()).getJSONObject("error").getString("code"))
        assertFalse(JSONObject(inner.toString()).has("error"))

        // Without a cause there is no detail, and a null message still leaves the cause in the JSON.
        assertNull(inner.detailDomain)
        assertEquals(0, inner.detailCode)
        val untold = GpmWebViewException("Test", GpmWebViewErrorCode.INVALID_URL, null as String?, io)
        assertNull(untold.message)
        // A null message still keeps the cause's JSON, with the cause's own message "disk".
        assertEquals("disk", untold.toJson().getJSONObject("error").getString("message"))
    }

    @Test
    fun loggerDropsMessagesBelowItsLevel() {
        ShadowLog.clear()
        // The level is global, so the finally block puts it back to VERBOSE for the other tests.
        Logger.logLevel = Log.WARN
        try {
            Logger.d("T", "hidden")
            Logger.w("T", "shown")
        } finally {
            Logger.logLevel = Log.VERBOSE
        }
        // Each message that is kept gets the "[GPM][WebView][Android][tag]" prefix, and the Debug
        // message below the WARN level is dropped.
        assertEquals(listOf("[GPM][WebView][Android][T] shown"), ShadowLog.getLogsForTag("T").map { it.msg })
    }
}
