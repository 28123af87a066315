/*
 * Shows a web page inside a dialog fragment, either full screen or as a popup. The page comes from
 * a URL or an HTML string in the fragment arguments, and the dialog's look comes from a serialized
 * configuration. onCreateView inflates the layout, wires the close button and navigation bar,
 * configures the WebView with the two inner clients, starts the load and applies popup margins.
 * The clients then keep the step buttons and title current and report page, navigation and
 * multi-window events through WebViewManager.raiseCallback. After window.open, subWebViewActive
 * routes getWebView, back handling and the close button to the stacked sub web view, until it is
 * closed.
 */
package com.caltato.webview.internal

import android.annotation.TargetApi
import android.Manifest
import android.app.Activity
import android.app.DialogFragment
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.os.Process
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.DownloadListener
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView

import com.caltato.webview.GpmWebViewCallbackType
import com.caltato.webview.GpmWebViewConfiguration
import com.caltato.webview.GpmWebViewStyle
import com.caltato.webview.R

import java.net.URISyntaxException

/**
 * Both open and close find the dialog by TAG, so close removes whatever fragment the fragment
 * manager currently holds under that tag; its onDestroy then reports the end to WebViewManager.
 */
internal class WebViewFragment : DialogFragment() {

    companion object {
        private const val TAG = "WebViewFragment"

        /**
         * These keys are read in onCreateView. A load type equal to
         * WebViewLoadType.HTML_STRING.value loads the HTML string key; any other or missing value
         * loads the URL key.
         */
        const val BUNDLE_KEY_CONFIGURATION = "configuration"
        const val BUNDLE_KEY_LOAD_TYPE = "loadType"
        const val BUNDLE_KEY_URL = "url"
        const val BUNDLE_KEY_HTML_STRING = "htmlString"

        // Alpha values for buttons
        const val BUTTON_ENABLE_ALPHA = 1f
        /**
         * Both alphas are applied by updateStepButtonEnabled, so a disabled back or forward button
         * stays visible but dimmed.
         */
        const val BUTTON_DISABLE_ALPHA = 0.3f

        // File chooser request codes
        const val FILECHOOSER_REQUEST_CODE = 1001
        /**
         * Two request codes keep the single-Uri upload path (below API 21) apart from the
         * Uri-array path in onActivityResult.
         */
        const val FILECHOOSER_REQUEST_CODE_LOLLIPOP = 1002

        // Popup margin in pixels
        const val POPUP_MARGIN = 50

        /**
         * The bundle is attached as arguments before show, because onCreateView reads everything
         * from arguments; show commits the transaction itself.
         */
        fun open(activity: Activity, bundle: Bundle): WebViewFragment {
            val fragment = WebViewFragment()
            fragment.arguments = bundle
            val transaction = activity.fragmentManager.beginTransaction()
            fragment.show(transaction, TAG)
            return fragment
        }

        /**
         * Does nothing when no fragment is registered under TAG; removal leads to onDestroy, which
         * calls WebViewManager.closeProcess.
         */
        fun close(activity: Activity) {
            val fragment = activity.fragmentManager.findFragmentByTag(TAG)
            if (fragment != null) {
                val transaction = activity.fragmentManager.beginTransaction()
                transaction.remove(fragment)
                transaction.commit()
            }
        }
    }

    /**
     * Assigned in onCreateView from the arguments or a default build; setOrientation later writes
     * the requested orientation back into it.
     */
    private lateinit var configuration: GpmWebViewConfiguration
    /**
     * Set true at the end of onCreateView and false in onDestroy; isActive reports it.
     */
    private var active: Boolean = false                 // true : 활성화, false : 비활성화

    private lateinit var closeButton: View
    private lateinit var navigationBar: View
    private lateinit var backButton: View
    private lateinit var forwardButton: View
    private lateinit var titleView: TextView
    /**
     * Fixed title from the configuration; when it is non-empty it always wins over page titles in
     * updateTitleTextView.
     */
    private var titleText: String? = null

    // web view 관련
    private lateinit var webView: WebView
    /**
     * Initialized only by onCreateWindow and read only through getWebView while subWebViewActive
     * is true; each window.open replaces the reference.
     */
    private lateinit var subWebView: WebView
    /**
     * Gives WebViewManager the first say on every navigation in handleUrlLoading; a true result
     * stops the WebView from loading the URL.
     */
    private lateinit var listener: WebViewListener

    private lateinit var parentLayout: FrameLayout
    /**
     * The inflated dialog layout, assigned last in onCreateView; the size and position accessors
     * below need it initialized.
     */
    private lateinit var rootView: View                 // 다이얼로그 root view

    /**
     * While true, getWebView returns subWebView, so back/forward, script evaluation and the close
     * button act on the popup window instead of the main page.
     */
    private var subWebViewActive: Boolean = false

    // upload 를 위한 callback 들
    private var fileUploadMessage: ValueCallback<Uri>? = null              // API 21 미만
    /**
     * At most one pending upload callback per path; each is cleared once onActivityResult has
     * answered it.
     */
    private var fileUploadPathCallback: ValueCallback<Array<Uri>>? = null  // API 21 이상

    // Size & Position
    fun getHeight(): Int = rootView.height

    /**
     * Width, height and position are read from the view in pixels, so they stay 0 until the dialog
     * has been laid out.
     */
    fun getWidth(): Int = rootView.width

    fun getX(): Int = rootView.x.toInt()

    fun getY(): Int = rootView.y.toInt()

    fun isActive() = active

    /**
     * Uses getWebView, so the answer is for the sub web view's history while one is open.
     */
    fun canGoBack(): Boolean {
        return getWebView().canGoBack()
    }

    fun canGoForward(): Boolean {
        return getWebView().canGoForward()
    }

    /**
     * 쿠키 clear
     */
    fun clearCookies(context: Context?) {
        // From API 22, removeAllCookies runs asynchronously with no callback and flush persists
        // the empty store. Below that, CookieSyncManager wraps the removal, and a null context
        // skips clearing entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
        } else {
            context?.let {
                val cookieSyncMngr = CookieSyncManager.createInstance(context)
                cookieSyncMngr.startSync()

                val cookieManager = CookieManager.getInstance()
                cookieManager.removeAllCookie()
                cookieManager.removeSessionCookie()
                cookieSyncMngr.stopSync()
                cookieSyncMngr.sync()
            }
        }
    }

    /**
     * Runs in the sub web view when one is active. Below KitKat the script is URL-encoded into a
     * javascript: URL, so no result can be returned.
     */
    fun evaluateJavaScript(jsString: String) {
        val webView = getWebView()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(jsString, null)
        } else {
            webView.loadUrl("javascript:${Uri.encode(jsString)}" )
        }
    }

    /**
     * Invoke 버튼
     */
    fun goBack() {
        // The current load is stopped before stepping back so it does not finish over the earlier
        // page; without history nothing happens.
        val webView = getWebView()
        if (webView.canGoBack()) {
            webView.stopLoading()
            webView.goBack()
        }
    }

    fun goForward() {
        val webView = getWebView()
        if (webView.canGoForward()) {
            webView.stopLoading()
            webView.goForward()
        }
    }

    /**
     * Screen orientation 변경
     */
    fun setOrientation(orientation: Int) {
        // The raw value is stored first, then mapped: for example 4 becomes
        // SCREEN_ORIENTATION_LANDSCAPE and 13 becomes FULL_SENSOR. An unlisted value such as 5
        // stays UNSPECIFIED, which leaves the orientation to the system.
        configuration.orientation = orientation

        // 요청된 orientation 값을 ActivityInfo 의 screen orientation 으로 변환
        var screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        when (orientation) {
            1 -> screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            2 -> screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            3 -> screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT

            4 -> screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            8 -> screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            12 -> screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

            13 -> screenOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        }

        // Skipped when the fragment is not attached to an activity.
        activity?.let {
            it.requestedOrientation = screenOrientation
        }
    }

    /**
     * 위치 변경
     */
    fun setPosition(x: Int, y: Int) {
        // Setting x and y moves the view by translation relative to its layout position, in
        // pixels.
        rootView.x = x.toFloat()
        rootView.y = y.toFloat()
        rootView.requestLayout()
    }

    /**
     * 사이즈 변경
     */
    fun setSize(width: Int, height: Int) {
        // When the root view has no layout params, only the layout request happens and the size is
        // unchanged.
        val layoutParams = rootView.layoutParams as FrameLayout.LayoutParams?
        if (layoutParams != null) {
            layoutParams.width = width
            layoutParams.height = height
        }

        rootView.requestLayout()
    }

    /**
     * 레이아웃 마진
     */
    fun setMargins(leftMargin: Int, topMargin: Int, rightMargin: Int, bottomMargin: Int) {
        // Width and height are reset to MATCH_PARENT so the margins alone define the box, undoing
        // any earlier setSize. For example, margins of 50 on each side in a 1080-pixel-wide parent
        // give a 980-pixel-wide dialog.
        val layoutParams = rootView.layoutParams as FrameLayout.LayoutParams?
        if (layoutParams != null) {
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT
            layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT
            layoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin)
        }

        rootView.requestLayout()
    }

    /**
     * Three tiers: step back in the current WebView's history (raising GO_BACK); otherwise close
     * an open popup window through its own window.close; otherwise close the dialog.
     */
    private fun onBackPressed() {
        val webView = getWebView()
        if (webView.canGoBack()) {
            webView.stopLoading()
            webView.goBack()

            WebViewManager.raiseCallback(GpmWebViewCallbackType.GO_BACK, null, null)
        } else if (subWebViewActive) {
            // 하위 webview 있으면서 닫을 웹뷰가 없으면 서브 웹뷰를 처리
            evaluateJavaScript("window.close();")
            updateStepButtonEnabled()   // 버튼 enable/disable 처리

            // Cleared here so getWebView returns the main view at once; onCloseWindow clears it
            // again and refreshes the buttons when the window actually closes.
            subWebViewActive = false
        } else {
            activity?.let {
                close(it)
            }
        }
    }

    /**
     * Without forward history this is a no-op and no GO_FORWARD callback is raised.
     */
    private fun onForwardPressed() {
        val webView = getWebView()
        if (webView.canGoForward()) {
            webView.stopLoading()
            webView.goForward()

            WebViewManager.raiseCallback(GpmWebViewCallbackType.GO_FORWARD, null, null)

        }
    }

    private fun setCloseButton(view: View) {
        // 닫기 버튼
        closeButton = view.findViewById(R.id.close_button)
        // Unlike onBackPressed, history is ignored: an open popup window is closed (raising
        // MULTI_WINDOW_CLOSE), otherwise the whole dialog closes.
        closeButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                if (subWebViewActive) {
                    // 닫을 웹뷰가 서브 웹뷰이면 닫는 처리를 수행

                    // 웹 스크립트를 통해 하위 윈도우 닫기 처리
                    evaluateJavaScript("window.close();")
                    updateStepButtonEnabled()   // 버튼 enable/disable 처리

                    subWebViewActive = false

                    WebViewManager.raiseCallback(GpmWebViewCallbackType.MULTI_WINDOW_CLOSE, null, null)
                } else {
                    activity?.let {
                        close(it)
                    }
                }
            }
        })
    }

    private fun setNavigationBar(view: View) {
        titleView = view.findViewById(R.id.title_view)
        backButton = view.findViewById(R.id.back_button)
        forwardButton = view.findViewById(R.id.forward_button)

        navigationBar = view.findViewById(R.id.navigation_bar)

        // GONE rather than INVISIBLE, so hidden parts take no layout space.
        navigationBar.visibility = if (configuration.isNavigationBarVisible) View.VISIBLE else View.GONE
        backButton.visibility = if (configuration.isBackButtonVisible) View.VISIBLE else View.GONE
        forwardButton.visibility = if (configuration.isForwardButtonVisible) View.VISIBLE else View.GONE

        backButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        forwardButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                onForwardPressed()
            }
        })

        // Title text
        titleText = configuration.title

        // Passing null shows the configured title at once; page titles arrive later through
        // onReceivedTitle.
        updateTitleTextView(null)
        // setNavigationBar runs before webView is assigned in onCreateView, so this call returns
        // early; the buttons get their real state at the first onPageStarted.
        updateStepButtonEnabled()   // 버튼 enable/disable 처리

        navigationBar.setBackgroundColor(configuration.navigationBarColor)
    }

    /**
     * The isInitialized checks let this run before onCreateView has assigned the WebView or the
     * buttons.
     */
    private fun updateStepButtonEnabled() {
        if (!this::webView.isInitialized) {
            return
        }

        val webView = getWebView()
        if (this::backButton.isInitialized) {
            backButton.isEnabled = webView.canGoBack()
            backButton.alpha = if (backButton.isEnabled) BUTTON_ENABLE_ALPHA else BUTTON_DISABLE_ALPHA
        }

        if (this::forwardButton.isInitialized) {
            forwardButton.isEnabled = webView.canGoForward()
            forwardButton.alpha = if (forwardButton.isEnabled) BUTTON_ENABLE_ALPHA else BUTTON_DISABLE_ALPHA
        }
    }

    private fun updateTitleTextView(pageTitle: String?) {
        if (this::titleView.isInitialized) {
            // For example, an empty configured title and a page title of "Home" show "Home"; a
            // configured "Help" always shows "Help".
            titleView.text = if (!TextUtils.isEmpty(titleText)) titleText else pageTitle
        }
    }

    /**
     * On API 21+, parseResult turns the result into a Uri array, or null on cancel, for the stored
     * callback. Below 21, the single data Uri (null on cancel) goes to the legacy callback. Each
     * callback is then dropped so the next chooser starts clean.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == FILECHOOSER_REQUEST_CODE_LOLLIPOP) {
                fileUploadPathCallback?.let {
                    val result = WebChromeClient.FileChooserParams.parseResult(resultCode, data)
                    it.onReceiveValue(result)
                }

                fileUploadPathCallback = null
            }
        } else {
            if (requestCode == FILECHOOSER_REQUEST_CODE) {
                val result = data?.data

                fileUploadMessage?.let {
                    it.onReceiveValue(result)
                }

                fileUploadMessage = null
            } else {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Translucent full-screen theme with no title bar; the popup look comes from the popup
        // layout and the margins set in onCreateView.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // This wrapper is what the dialog receives, and its FrameLayout params are what the
        // margin, size and position code relies on.
        parentLayout = FrameLayout(activity)

        // A missing configuration falls back to a default build, so the rest of onCreateView never
        // sees null.
        configuration = arguments.getSerializable(BUNDLE_KEY_CONFIGURATION) as GpmWebViewConfiguration?
                ?: GpmWebViewConfiguration.Builder().build()
        // Applied before inflation, so the requested orientation takes effect with the dialog's
        // first layout.
        setOrientation(configuration.orientation)

        // popup 모드에 따라 레이아웃 변경
        var layoutResource = R.layout.fragment_web
        if (configuration.style == GpmWebViewStyle.POPUP) {
            layoutResource = R.layout.fragment_web_popup
        }

        // Both layouts must contain the close button, navigation bar views and a view with id
        // webview, because the lookups below expect them.
        val view = inflater.inflate(layoutResource, container, false)

        // 닫기 버튼 설정
        setCloseButton(view)

        // Navigation bar 설정
        setNavigationBar(view)

        // Adding the view to the FrameLayout gives it FrameLayout.LayoutParams when it had none,
        // which the margin code below casts to.
        parentLayout.addView(view)

        webView = view.findViewById(R.id.webview)

        // Cookies and cache are cleared before the first load, so the page starts without stored
        // state.
        if (configuration.isClearCookie) {
            // 쿠키 clear
            clearCookies(view.context)
        }

        if (configuration.isClearCache) {
            // 캐시 clear
            webView.clearCache(true)
            webView.clearHistory()
        }

        // webview 설정
        webView.setWebViewClient(GpmWebViewClient())

        webView.setWebChromeClient(GpmWebChromeClient())

        val webSettings = webView.settings

        // 기본 설정
        webSettings.javaScriptEnabled = true                            // 자바스크립트 허용
        // Together with setSupportMultipleWindows, this decides whether window.open reaches
        // onCreateWindow, which checks the same setting before creating a sub web view.
        webSettings.javaScriptCanOpenWindowsAutomatically = true        // 자바스크립트가 window.open() 사용할 수 있도록 설정
        webSettings.setSupportMultipleWindows(configuration.supportMultipleWindows)                   // 여러개의 윈도우

        webSettings.domStorageEnabled = true                            // 로컬 DOM 저장소 허용
        webSettings.loadWithOverviewMode = true                         // html 의 뷰포트 메타 태그로 명시된 대로 개요 모드를 사용
        webSettings.useWideViewPort = true                              // 뷰 포트 메타 태그를 사용하여 자식 뷰 포트를 설정

        webSettings.allowFileAccess = true
        webSettings.allowContentAccess = true

        // Set http user agent
        if (!TextUtils.isEmpty(configuration.userAgentString)) {
            // A null or empty user agent keeps the WebView default; onCreateWindow repeats this
            // for the sub web view.
            webSettings.setUserAgentString(configuration.userAgentString)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets the WebView decide per resource whether HTTP content may
            // load inside an HTTPS page.
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        // handleUrlLoading asks this listener first, so any URL that WebViewManager claims as a
        // custom scheme is never loaded or launched here.
        listener = object : WebViewListener {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return WebViewManager.shouldHandleCustomSchemeForEvent(url)
            }

        }

        // Load Type 에 따라 Web View 에 url 또는 HTML 문자열을 로드한다.
        val loadType = arguments.getString(BUNDLE_KEY_LOAD_TYPE)
        // The !! calls throw when the matching string argument is missing, for example a URL load
        // type with no BUNDLE_KEY_URL.
        if (loadType == WebViewLoadType.HTML_STRING.value) {
            // Html 데이터 로드
            webView.loadData(arguments.getString(BUNDLE_KEY_HTML_STRING)!!, "text/html", "utf-8")
        } else {
            val url = arguments.getString(BUNDLE_KEY_URL)
            webView.loadUrl(url!!)
        }

        // Download listener
        webView.setDownloadListener(getDownloadListener())

        // 위치 및 사이즈
        var left = 0
        // All margins stay 0 in the full-screen style, so the layout fills the dialog.
        var top = 0
        var right = 0
        var bottom = 0
        if (configuration.style == GpmWebViewStyle.POPUP) {
            // popup 인경우 위치를 업데이트 한다.
            left = if (configuration.hasPosition) configuration.positionX else POPUP_MARGIN
            // Without a stored position, the popup is inset by POPUP_MARGIN pixels from the
            // top-left.
            top = if (configuration.hasPosition) configuration.positionY else POPUP_MARGIN

            // popup 인 경우 width, height 가 없으면 POPUP_MARGIN 를 두고 생성한다.
            right = if (configuration.hasSize) (activity.window.decorView.width - configuration.sizeWidth - left) else POPUP_MARGIN
            // The far margins come from the decor view size minus the requested size and offset.
            // For example, a width of 1080, sizeWidth 600 and left 50 give a right margin of 430,
            // leaving exactly 600 pixels.
            bottom = if (configuration.hasSize) (activity.window.decorView.height - configuration.sizeHeight - top) else  POPUP_MARGIN

            // Explicit margins replace the values from position and size entirely.
            if (configuration.hasMargins) {
                left = configuration.marginsLeft
                top = configuration.marginsTop
                right = configuration.marginsRight
                bottom = configuration.marginsBottom
            }
        }

        // The inflated view's FrameLayout params were set when it was added to parentLayout; the
        // null check skips margins when there are none.
        val layoutParams: FrameLayout.LayoutParams? = view.layoutParams as FrameLayout.LayoutParams?
        layoutParams?.setMargins(left, top, right, bottom)

        // From here on the size and position methods work; active reports true.
        rootView = view
        active = true
        subWebViewActive = false    // sub web view 가 생성되었는지 체크

        return parentLayout
    }

    /**
     * Both flags are cleared before the fragment goes away, and WebViewManager.closeProcess is
     * told after every destroy, however the dialog was closed.
     */
    override fun onDestroy() {
        active = false
        subWebViewActive = false

        super.onDestroy()

        Logger.d(TAG, "onDestroy")

        WebViewManager.closeProcess(null)
    }

    /**
     * The key listener is set again on every resume. The back key is consumed for both down and
     * up, but acts only on ACTION_DOWN, so one press is one step.
     */
    override fun onResume() {
        super.onResume()

        dialog?.let {
            it.setOnKeyListener(object: DialogInterface.OnKeyListener {
                override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Backbutton 에 응답
                        if (event?.action == KeyEvent.ACTION_DOWN) {
                            onBackPressed()
                        }

                        return true
                    }

                    return false
                }
            })
        }
    }

    /**
     * Hands each download to the system DownloadManager with the WebView's cookies and user agent,
     * so the request carries the same session. The file is saved under the guessed name in the
     * public Downloads folder, and a notification is shown during and after the download.
     */
    private fun getDownloadListener(): DownloadListener {
        return object : DownloadListener {
            override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
                val request = DownloadManager.Request(Uri.parse(url))
                request.setMimeType(mimetype)

                val cookies: String? = CookieManager.getInstance().getCookie(url)
                request.addRequestHeader("cookie", cookies)
                request.addRequestHeader("User-Agent", userAgent)
                request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype))

                request.allowScanningByMediaScanner()
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype))

                // rootView's context is used, so this needs onCreateView to have run, which holds
                // once a page is loaded.
                val dm: DownloadManager = rootView.context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                dm.enqueue(request)
            }
        }
    }

    /**
     * The single switch between main and sub web view that every navigation and script helper goes
     * through.
     */
    private fun getWebView(): WebView {
        return if (subWebViewActive) subWebView else webView
    }

    /**
     * One instance serves both the main WebView and every sub web view, because onCreateWindow
     * assigns this same client.
     */
    inner class GpmWebChromeClient : WebChromeClient() {
        /**
         * 웹뷰를 닫습니다.
         * window.close()가 실행되면 호출됩니다.
         */
        override fun onCloseWindow(window: WebView?) {
            // The closed window is detached from the WebView it was added to in onCreateWindow,
            // then destroyed, and focus returns to the main view.
            super.onCloseWindow(window)

            val parent: ViewParent? = window?.parent
            if (parent is WebView) {
                parent.removeView(window)
            }

            subWebViewActive = false

            window?.destroy()

            updateStepButtonEnabled()   // 버튼 enable/disable 처리
        }

        /**
         * window.open을 처리합니다.
         */
        override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
            // The main WebView's setting mirrors configuration.supportMultipleWindows; when it is
            // off, super's result means no window is created.
            if (webView.getSettings().supportMultipleWindows()) {
                subWebViewActive = true
                // The new view gets the same JavaScript, multi-window and user-agent settings as
                // the main one.
                subWebView = WebView(activity)

                val settings: WebSettings = subWebView.settings
                settings.javaScriptEnabled = true
                settings.javaScriptCanOpenWindowsAutomatically = true
                settings.setSupportMultipleWindows(configuration.supportMultipleWindows)

                // Set http user agent
                if (!TextUtils.isEmpty(configuration.userAgentString)) {
                    settings.setUserAgentString(configuration.userAgentString)
                }

                val params: FrameLayout.LayoutParams? = subWebView.layoutParams as FrameLayout.LayoutParams?
                params?.let{
                    it.width = FrameLayout.LayoutParams.MATCH_PARENT
                    it.height = FrameLayout.LayoutParams.MATCH_PARENT
                }

                // Added as a child of the opening WebView, so the new window overlays the page
                // that called window.open.
                view?.addView(subWebView)

                subWebView.webViewClient = GpmWebViewClient()
                subWebView.webChromeClient = this

                // Passing the new WebView through the message's WebViewTransport and sending it is
                // what makes the WebView load the opened window's content into subWebView.
                val transport = resultMsg?.obj as WebView.WebViewTransport
                transport.webView = subWebView
                resultMsg?.sendToTarget()

                WebViewManager.raiseCallback(GpmWebViewCallbackType.MULTI_WINDOW_OPEN, null, null)

                return true
            }

            return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
        }

        /**
         * 웹 페이지의 camera 등의 권한요청에 대한 응답입니다. (Android 5.0 이상)
         * @param request 권한들
         */
        override fun onPermissionRequest(request: PermissionRequest) {
            // Each requested resource is kept only if the app itself holds the matching
            // permission; other resource types pass unchecked. For example, video plus audio with
            // only CAMERA granted grants video alone; if nothing passes, the request is denied.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // 권한 허용을 처리한다.
                // Camera and microphone are granted only when the user has allowed them to the app.
                val granted = request.resources.filter {
                    val permission = when (it) {
                        PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA
                        PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO
                        else -> null
                    }
                    permission == null ||
                        webView.context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED
                }
                if (granted.isEmpty()) request.deny() else request.grant(granted.toTypedArray())
            }
        }

        /**
         * 웹 페이지의 camera 등의 권한요청에 대한 응답의 취소입니다. (Android 5.0 이상)
         * @param request 권한들
         */
        override fun onPermissionRequestCanceled(request: PermissionRequest) {
            // Only forwards the cancellation; no state is kept for pending permission requests.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                super.onPermissionRequestCanceled(request)
            }
        }

        override fun onReceivedTitle(view: WebView, title: String) {
            super.onReceivedTitle(view, title)

            // Shown only when no title was configured, per updateTitleTextView.
            updateTitleTextView(title)
        }

        /**
         * A pending callback is answered with null first, so the earlier request finishes as
         * cancelled. The new one is then stored and the chooser intent started; if no activity can
         * handle it, the callback is dropped and false reports that no chooser is shown.
         */
        override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                fileUploadPathCallback?.let {
                    // Callback 이 살아있으면 해지
                    it.onReceiveValue(null)
                }

                // 새로운 callback 을 저장
                fileUploadPathCallback = filePathCallback

                val intent: Intent = fileChooserParams.createIntent()

                try {
                    startActivityForResult(intent, FILECHOOSER_REQUEST_CODE_LOLLIPOP)
                    return true
                } catch (e: ActivityNotFoundException) {
                    // Cancel 처리
                    fileUploadPathCallback = null

                    return false
                }
            }

            // Below API 21 this path is not used; openFileChooser handles uploads there.
            return false
        }

        /**
         * Stores the single-Uri callback and opens a chooser for any openable file; acceptType and
         * capture are ignored. The answer arrives in onActivityResult under
         * FILECHOOSER_REQUEST_CODE.
         */
        override fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String, capture: String) {
            // Camera Capture 모드는 지원하지 않는다.

            fileUploadMessage = uploadMsg

            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.setType("*/*")
            startActivityForResult(Intent.createChooser(intent, "File Browser"), FILECHOOSER_REQUEST_CODE)
        }
    }

    inner class GpmWebViewClient : WebViewClient() {
        /**
         * Each WebView gets its own client instance, so load timing is kept per WebView.
         */
        private var pageStartedTime: Long = 0

        // API level 24 미만
        override fun shouldOverrideUrlLoading(view: WebView, urlString: String): Boolean {
            // Both overloads go through handleUrlLoading, so routing is the same on every API
            // level.
            return handleUrlLoading(view, urlString)
        }

        // API level 24 이상
        @TargetApi(Build.VERSION_CODES.N)
        override fun shouldOverrideUrlLoading(view: WebView, resourceRequest: WebResourceRequest): Boolean {
            val urlString = resourceRequest.url.toString()
            return handleUrlLoading(view, urlString)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            pageStartedTime = System.currentTimeMillis()
            // History may have changed with the new navigation, so the back and forward buttons
            // are refreshed at start and again at finish.
            updateStepButtonEnabled()   // 버튼 enable/disable 처리

            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            val curr = System.currentTimeMillis()
            Logger.d(TAG, "Page loading time: ${(curr - pageStartedTime)}ms")

            updateStepButtonEnabled()   // 버튼 enable/disable 처리

            // PAGE_LOAD is raised only for a non-empty URL, with the URL as its payload.
            if (url?.isNotEmpty() == true) {
                WebViewManager.raiseCallback(GpmWebViewCallbackType.PAGE_LOAD, url, null)
            }

            super.onPageFinished(view, url)
        }

        // API level 23 미만
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            // Each error overload logs only on the API levels it belongs to, so one failure is not
            // logged twice.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Logger.d(TAG, "onReceivedError(Deprecated)(url : ${failingUrl}, errorCode : ${errorCode}, description : ${description})")
            }

            super.onReceivedError(view, errorCode, description, failingUrl)
        }

        // API level 23 이상
        @TargetApi(Build.VERSION_CODES.N)
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Logger.d(TAG, "onReceivedError(url :${request?.url}, errorCode : ${error.errorCode}, description : ${error.description})")
            }

            super.onReceivedError(view, request, error)
        }

        // API level 21 이상
        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Logger.d(TAG, "onReceivedHttpError(url : ${request?.url}, code : ${errorResponse?.statusCode})")
            }

            super.onReceivedHttpError(view, request, errorResponse)
        }

        /**
         * Parses an intent: URI and adds the BROWSABLE category. Component and selector are
         * cleared, so the target is resolved from the intent's action, data and package rather
         * than a class named in the URL.
         */
        private fun parseBrowsableIntent(urlString: String): Intent {
            val intent = Intent.parseUri(urlString, Intent.URI_INTENT_SCHEME)
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.component = null
            intent.selector = null
            return intent
        }

        /**
         * Order matters: the listener first, then http, https and javascript: left to the WebView
         * (false), then intent:, then market:, then any other scheme via ACTION_VIEW. For example,
         * tel:123 reaches the last branch. True means the WebView does not load the URL itself.
         */
        private fun handleUrlLoading(view: WebView, urlString: String): Boolean {
            if (listener.shouldOverrideUrlLoading(view, urlString)) {
                return true
            } else if (URLUtil.isNetworkUrl(urlString) || URLUtil.isJavaScriptUrl(urlString)) {
                // http, https, javascript url scheme 는 webview 에서 직접 처리한다.
                return false
            } else if (urlString.startsWith("intent:")) {
                // 'intent:' 로 시작하는 url 은 해당되는 App 을 실행한다.
                // 설치되지 않는 경우 Google Play 를 실행해준다.
                try {
                    val intent = parseBrowsableIntent(urlString)
                    // An intent with no package throws at !!; the catch below logs it and returns
                    // false, leaving the URL to the WebView.
                    if (view.context.packageManager.getLaunchIntentForPackage(intent.`package`!!) != null) {
                        view.context.startActivity(intent)
                    } else {
                        // When the package has no launch intent, its details page is opened
                        // through a market: URI instead.
                        val uri = Uri.parse("market://details?id=${intent.`package`!!}")
                        view.context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                    }

                    return true
                } catch (e: Exception) {
                    // 예외처리
                    Logger.d(TAG, "Exception : ${e.message}")
                }

                return false
            } else if (urlString.startsWith("market://")) {
                // 'market:' 로 시작하는 url 은 해당 번들정보로 Google Play 를 실행한다.
                try {
                    // A market: URL is passed on as a browsable intent; if nothing can handle it,
                    // false returns it to the WebView.
                    view.context.startActivity(parseBrowsableIntent(urlString))

                    return true
                } catch (e: URISyntaxException) {
                    // 예외처리
                    Logger.d(TAG, "URISyntaxException : ${e.message}")
                } catch (e: ActivityNotFoundException) {
                    Logger.d(TAG, "ActivityNotFoundException : ${e.message}")
                }

                return false
            } else {
                // 'http', 'https', 'javascript' 응답외의 프로토콜도 직접 앱을 호출한다.
                try {
                    val uri = Uri.parse(urlString)
                    // When no app handles the scheme, ActivityNotFoundException is logged and
                    // false is returned.
                    view.context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                    return true
                } catch (e: URISyntaxException) {
                    // 예외처리
                    Logger.d(TAG, "URISyntaxException : ${e.message}")
                } catch (e: ActivityNotFoundException) {
                    Logger.d(TAG, "ActivityNotFoundException : ${e.message}")
                }

                return false
            }
        }
    }
}
