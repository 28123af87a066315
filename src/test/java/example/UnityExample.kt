/*
 * Acts out a Unity session and prints each answer instead of asserting it. It first shows a URL
 * and has the page finish and a listed-scheme link be followed. Then it queries state
 * synchronously and closes the web view. Last, it plays, checks and stops a sound through
 * NativeAudioPlayer. Async requests are each followed by idling the main looper, so their posted
 * work runs before the next step.
 */
package example

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import com.bralazo.audio.player.NativeAudioPlayer
import com.caltato.communicator.GpmCommunicatorPlugin
import com.caltato.communicator.vo.GpmCommunicatorMessage
import com.caltato.webview.R
import com.caltato.webview.internal.WebViewManager
import com.caltato.webviewplugin.GpmWebViewPlugin
import com.unity3d.player.UnityPlayer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * Plays Unity's part: sends the plug-ins what Unity's scripts send and prints what comes back.
 * Run it with `mvn -B test -Dtest=UnityExample`.
 */
@RunWith(RobolectricTestRunner::class)
class UnityExample {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun request(scheme: String, callback: Int = 0, data: JSONObject? = null) = GpmCommunicatorMessage("GPM_WEBVIEW",
        JSONObject().put("scheme", "gpmwebview://$scheme").put("callback", callback).put("data", data?.toString()).toString(), "")

    @Test
    fun run() {
        // The activity and listener are set before the plug-in is built and any request is sent.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        GpmCommunicatorPlugin.setResponseListener { println("Unity received: ${it.data}") }
        // Building the plug-in adds its receiver; otherwise every request below would be dropped
        // or answered with null.
        GpmWebViewPlugin()

        val configuration = JSONObject().put("style", 1).put("navigationBarColor", "#4B96E6").put("title", "Example")
            .put("isNavigationBarVisible", true).put("isBackButtonVisible", true).put("hasSize", true)
            .put("sizeWidth", 240).put("sizeHeight", 320)
        val show = JSONObject().put("data", "https://example.com/").put("schemeList", JSONArray().put("game://"))
            .put("configuration", configuration)
        println("Unity sends showUrl")
        GpmCommunicatorPlugin.requestAsync(request("showUrl", 1, show))
        idle()

        // The browser engine finishes the page and the user follows a link to a listed scheme.
        val webView = WebViewManager.webFragment!!.view!!.findViewById<WebView>(R.id.webview)
        val client = shadowOf(webView).webViewClient
        client.onPageFinished(webView, "https://example.com/")
        // shouldOverrideUrlLoading returns true when the web view must not load the link, so the
        // printed value is its negation.
        println("link loaded in the web view: ${!client.shouldOverrideUrlLoading(webView, "game://reward?id=7")}")

        for (query in listOf("isActive", "getWidth")) {
            println("Unity asks $query: ${GpmCommunicatorPlugin.requestSync(request(query))?.data}")
        }
        println("Unity sends close")
        GpmCommunicatorPlugin.requestAsync(request("close"))
        idle()
        println("Unity asks isActive: ${GpmCommunicatorPlugin.requestSync(request("isActive"))?.data}")

        // Every media source is given a 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        val audio = NativeAudioPlayer.instance()
        audio.setDataPathType("URL")
        audio.setVolume(0.8f)
        audio.play("https://example.com/theme.ogg", 0f)
        // Printed once before and once after the looper runs, so only the second print follows the
        // player's posted work.
        println("sound loading: ${audio.isLoading}")
        idle()
        println("sound loading: ${audio.isLoading}, playing: ${audio.isPlaying}")
        audio.stop()
        println("sound playing after stop: ${audio.isPlaying}")
    }
}
