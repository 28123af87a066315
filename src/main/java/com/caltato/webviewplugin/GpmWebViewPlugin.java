/*
 * Connects a Unity game to a native Android web view. Requests arrive through
 * GpmCommunicatorPlugin under one domain, are decoded from JSON with Gson, and become calls on
 * GpmWebView against UnityPlayer.currentActivity. Requests that return nothing go through
 * onAsyncMessage. Queries that need an immediate answer go through onSyncMessage and get back a
 * plain-text boolean or integer. The show methods attach a callback or listener that wraps each
 * web view event in a WebViewMessage and sends it back over the same domain. Each request carries
 * a scheme string that selects the operation and a data string holding a second JSON document with
 * that operation's parameters.
 */
package com.caltato.webviewplugin;

import com.google.gson.Gson;
import com.caltato.communicator.GpmCommunicatorPlugin;
import com.caltato.communicator.Interface.GpmCommunicatorReceiver;
import com.caltato.communicator.vo.GpmCommunicatorMessage;
import com.caltato.webview.GpmSafeBrowsingConfiguration;
import com.caltato.webview.GpmWebView;
import com.caltato.webview.GpmWebViewCallback;
import com.caltato.webview.GpmWebViewCallbackType;
import com.caltato.webview.GpmWebViewConfiguration;
import com.caltato.webview.GpmWebViewException;
import com.caltato.webview.GpmWebViewListener;
import com.caltato.webview.GpmWebViewStyle;
import com.caltato.webviewplugin.vo.WebViewMessage;
import com.unity3d.player.UnityPlayer;

import java.util.List;

/**
 * Keeps no web view reference of its own; every operation goes through static GpmWebView methods,
 * so the only per-instance state is the domain string.
 */
public class GpmWebViewPlugin {
    /**
     * Routing key for both directions: the receiver is registered under it and every reply or
     * event message is stamped with it, so the Unity side must use the same string.
     */
    private final String DOMAIN = "GPM_WEBVIEW";

    /**
     * Registration happens in the constructor, so incoming messages are dispatched only after an
     * instance has been created.
     */
    public GpmWebViewPlugin() {
        GpmCommunicatorPlugin.addReceiver(DOMAIN, new GpmCommunicatorReceiver() {
            @Override
            public void onRequestMessageAsync(GpmCommunicatorMessage message) {
                // Fire-and-forget path: nothing returns to the caller here, and any results travel
                // later as separate response messages.
                onAsyncMessage(message);
            }

            @Override
            public GpmCommunicatorMessage onRequestMessageSync(GpmCommunicatorMessage message) {
                // Blocking path: the returned message is the answer handed back to the caller, and
                // it is null when the scheme has no sync case.
                return onSyncMessage(message);
            }
        });
    }

    /**
     * Turns one event from the non-deprecated show methods into the JSON envelope sent back to
     * Unity. The scheme is fixed to the webViewCallback address. callback is the id the request
     * supplied, so the receiver can match the event to its pending handler. callbackType is the
     * ordinal of GpmWebViewCallbackType; an event whose type is the third declared constant is
     * sent as 2.
     */
    private void sendWebViewMessage(Integer callback, Integer callbackType, String data, GpmWebViewException error) {
        WebViewMessage message = new WebViewMessage();
        message.scheme = CallbackScheme.WEBVIEW_CALLBACK;
        message.callback = callback;
        message.callbackType = callbackType;
        message.data = data;
        // extra is filled only by the deprecated close event, so it is always null here.
        message.extra = null;

        // error stays unset when the event succeeded; otherwise the exception's toString text, not
        // a structured object, is what reaches the receiving side.
        if(error != null) {
            message.error = error.toString();
        }

        Gson gson = new Gson();
        String json = gson.toJson(message);
        // The third argument is an empty string here and in every other message this class builds.
        GpmCommunicatorMessage responseMessage = new GpmCommunicatorMessage(DOMAIN, json, "");
        GpmCommunicatorPlugin.sendResponseMessage(responseMessage);
    }

    /**
     * Sync answers are bare strings rather than JSON: true becomes "true" and false becomes
     * "false".
     */
    private GpmCommunicatorMessage getBooleanMessage(boolean value) {
        return new GpmCommunicatorMessage(DOMAIN, Boolean.toString(value), "");
    }

    /**
     * A width of 1080, for example, is returned as the text "1080", which the caller must parse
     * back into a number.
     */
    private GpmCommunicatorMessage getIntegerMessage(int value) {
        return new GpmCommunicatorMessage(DOMAIN, Integer.toString(value), "");
    }

    /**
     * Applies the same field-by-field mapping as the ShowWebView overload. A separate overload is
     * needed because the deprecated request is a distinct class, even though both hold the same
     * Configuration type.
     */
    private GpmWebViewConfiguration getConfiguration(ShowWebViewDeprecated message) {
        return new GpmWebViewConfiguration.Builder()
                .style(GpmWebViewStyle.values()[message.configuration.style])
                .orientation(message.configuration.orientation)
                .isClearCookie(message.configuration.isClearCookie)
                .isClearCache(message.configuration.isClearCache)
                .isNavigationBarVisible(message.configuration.isNavigationBarVisible)
                .navigationBarColor(android.graphics.Color.parseColor(message.configuration.navigationBarColor))
                .title(message.configuration.title)
                .isBackButtonVisible(message.configuration.isBackButtonVisible)
                .isForwardButtonVisible(message.configuration.isForwardButtonVisible)
                .supportMultipleWindows(message.configuration.supportMultipleWindows)
                .userAgentString(message.configuration.userAgentString)
                .hasPosition(message.configuration.hasPosition)
                .positionX(message.configuration.positionX)
                .positionY(message.configuration.positionY)
                .hasSize(message.configuration.hasSize)
                .sizeWidth(message.configuration.sizeWidth)
                .sizeHeight(message.configuration.sizeHeight)
                .hasMargins(message.configuration.hasMargins)
                .marginsLeft(message.configuration.marginsLeft)
                .marginsTop(message.configuration.marginsTop)
                .marginsRight(message.configuration.marginsRight)
                .marginsBottom(message.configuration.marginsBottom)
                .build();
    }

    /**
     * Converts the decoded Configuration into a GpmWebViewConfiguration. style is an index into
     * GpmWebViewStyle.values(): 0 selects the first declared constant, and a number outside the
     * enum's range throws ArrayIndexOutOfBoundsException. Reordering that enum changes which style
     * each number means. navigationBarColor goes through Color.parseColor, which accepts forms
     * such as "#RRGGBB" and "#AARRGGBB" and throws IllegalArgumentException for unknown text. A
     * missing configuration object throws NullPointerException before anything is shown.
     */
    private GpmWebViewConfiguration getConfiguration(ShowWebView message) {
        return new GpmWebViewConfiguration.Builder()
                .style(GpmWebViewStyle.values()[message.configuration.style])
                .orientation(message.configuration.orientation)
                .isClearCookie(message.configuration.isClearCookie)
                .isClearCache(message.configuration.isClearCache)
                .isNavigationBarVisible(message.configuration.isNavigationBarVisible)
                .navigationBarColor(android.graphics.Color.parseColor(message.configuration.navigationBarColor))
                .title(message.configuration.title)
                .isBackButtonVisible(message.configuration.isBackButtonVisible)
                .isForwardButtonVisible(message.configuration.isForwardButtonVisible)
                .supportMultipleWindows(message.configuration.supportMultipleWindows)
                .userAgentString(message.configuration.userAgentString)
                .hasPosition(message.configuration.hasPosition)
                .positionX(message.configuration.positionX)
                .positionY(message.configuration.positionY)
                .hasSize(message.configuration.hasSize)
                .sizeWidth(message.configuration.sizeWidth)
                .sizeHeight(message.configuration.sizeHeight)
                .hasMargins(message.configuration.hasMargins)
                .marginsLeft(message.configuration.marginsLeft)
                .marginsTop(message.configuration.marginsTop)
                .marginsRight(message.configuration.marginsRight)
                .marginsBottom(message.configuration.marginsBottom)
                .build();
    }

    public void close() {
        // Closes the web view for the current Unity activity; this is reached only from the async
        // path.
        GpmWebView.close(UnityPlayer.currentActivity);
    }

    /**
     * Parameters arrive nested: message.data is itself JSON such as {"script":"..."}, decoded into
     * ExecuteJavaScript before the script text is passed on with the current activity.
     */
    public void executeJavaScript(WebViewMessage message) {
        Gson gson = new Gson();
        ExecuteJavaScript executeJavaScript = gson.fromJson(message.data, ExecuteJavaScript.class);
        GpmWebView.executeJavaScript(UnityPlayer.currentActivity, executeJavaScript.script);
    }

    /**
     * Unlike the show, layout and script calls, navigation passes no activity to GpmWebView.
     */
    public void goBack() {
        GpmWebView.goBack();
    }

    public void goForward() {
        GpmWebView.goForward();
    }

    /**
     * Decodes the outer envelope and dispatches on its scheme; each handler then decodes
     * message.data again for its own parameters. Nothing is returned here, and show operations
     * report back later through their callbacks.
     */
    public void onAsyncMessage(GpmCommunicatorMessage message) {
        Gson gson = new Gson();
        WebViewMessage webViewMessage = gson.fromJson(message.data, WebViewMessage.class);

        // The case labels compile because ApiScheme fields are compile-time String constants. A
        // scheme with no case, including the sync-only ones, is ignored. A null scheme, or the
        // null envelope Gson returns for null or empty input, throws NullPointerException at the
        // switch.
        switch (webViewMessage.scheme) {
            case ApiScheme.CLOSE:
                this.close();
                break;
            case ApiScheme.GO_BACK:
                this.goBack();
                break;
            case ApiScheme.GO_FORWARD:
                this.goForward();
                break;
            case ApiScheme.SHOW_HTML_FILE:
                this.showHtmlFile(webViewMessage);
                break;
            case ApiScheme.SHOW_HTML_FILE_DEPRECATED:
                this.showHtmlFileDeprecated(webViewMessage);
                break;
            case ApiScheme.SHOW_HTML_STRING:
                this.showHtmlString(webViewMessage);
                break;
            case ApiScheme.SHOW_HTML_STRING_DEPRECATED:
                this.showHtmlStringDeprecated(webViewMessage);
                break;
            case ApiScheme.SHOW_SAFE_BROWSING:
                this.showSafeBrowsing(webViewMessage);
                break;
            case ApiScheme.SHOW_URL:
                this.showUrl(webViewMessage);
                break;
            case ApiScheme.SHOW_URL_DEPRECATED:
                this.showUrlDeprecated(webViewMessage);
                break;
            case ApiScheme.SHOW_WEB_BROWSER:
                this.showWebBrowser(webViewMessage);
                break;
            case ApiScheme.EXECUTE_JAVASCRIPT:
                this.executeJavaScript(webViewMessage);
                break;
            case ApiScheme.SET_MARGINS:
                this.setMargins(webViewMessage);
                break;
            case ApiScheme.SET_POSITION:
                this.setPosition(webViewMessage);
                break;
            case ApiScheme.SET_SIZE:
                this.setSize(webViewMessage);
                break;
            case ApiScheme.SET_FILE_DOWNLOAD_PATH:
                this.setFileDownloadPath();
                break;
        }
    }

    /**
     * Answers state queries at once by reading GpmWebView and wrapping the value as text. Only the
     * seven schemes below produce a reply; any other scheme, including every async one, returns
     * null.
     */
    public GpmCommunicatorMessage onSyncMessage(GpmCommunicatorMessage message) {
        Gson gson = new Gson();
        WebViewMessage webViewMessage = gson.fromJson(message.data, WebViewMessage.class);
        GpmCommunicatorMessage response = null;

        switch (webViewMessage.scheme) {
            case ApiScheme.CAN_GO_BACK:
                response = getBooleanMessage(GpmWebView.canGoBack());
                break;
            case ApiScheme.CAN_GO_FORWARD:
                response = getBooleanMessage(GpmWebView.canGoForward());
                break;
            case ApiScheme.GET_HEIGHT:
                response = getIntegerMessage(GpmWebView.getHeight());
                break;
            case ApiScheme.GET_WIDTH:
                response = getIntegerMessage(GpmWebView.getWidth());
                break;
            case ApiScheme.GET_X:
                response = getIntegerMessage(GpmWebView.getX());
                break;
            case ApiScheme.GET_Y:
                response = getIntegerMessage(GpmWebView.getY());
                break;
            case ApiScheme.IS_ACTIVE:
                response = getBooleanMessage(GpmWebView.isActive());
                break;
        }

        return response;
    }

    public void setFileDownloadPath() {
    }

    /**
     * message.data carries JSON such as {"left":10,"top":0,"right":10,"bottom":0}, and its keys
     * must match the Margins field names for Gson to fill them.
     */
    public void setMargins(WebViewMessage message) {
        Gson gson = new Gson();
        Margins margins = gson.fromJson(message.data, Margins.class);
        GpmWebView.setMargins(UnityPlayer.currentActivity, margins.left, margins.top, margins.right, margins.bottom);
    }

    /**
     * message.data carries JSON such as {"x":100,"y":200}, decoded into Position by field name.
     */
    public void setPosition(WebViewMessage message) {
        Gson gson = new Gson();
        Position position = gson.fromJson(message.data, Position.class);
        GpmWebView.setPosition(UnityPlayer.currentActivity, position.x, position.y);
    }

    /**
     * message.data carries JSON such as {"width":800,"height":600}, decoded into Size by field
     * name.
     */
    public void setSize(WebViewMessage message) {
        Gson gson = new Gson();
        Size size = gson.fromJson(message.data, Size.class);
        GpmWebView.setSize(UnityPlayer.currentActivity, size.width, size.height);
    }

    /**
     * Shows a page from showWebView.data through GpmWebView.showHtmlFile, together with the
     * decoded configuration and the schemeList strings. Every event is forwarded through
     * sendWebViewMessage, tagged with the callback id from the outer envelope.
     */
    public void showHtmlFile(WebViewMessage message) {
        Gson gson = new Gson();
        ShowWebView showWebView = gson.fromJson(message.data, ShowWebView.class);
        GpmWebViewConfiguration configuration = getConfiguration(showWebView);
        // The anonymous callback captures message, so events that arrive after this method returns
        // still carry the request's callback id.
        GpmWebViewCallback webViewCallback = new GpmWebViewCallback() {
            @Override
            public void onEvent(GpmWebViewCallbackType callbackType, String data, GpmWebViewException error) {
                // Sending the ordinal ties the wire value to the declaration order of
                // GpmWebViewCallbackType.
                sendWebViewMessage(message.callback, callbackType.ordinal(), data, error);
            }
        };

        GpmWebView.showHtmlFile(UnityPlayer.currentActivity, showWebView.data, configuration, showWebView.schemeList, webViewCallback);
    }

    /**
     * Older form of the file request. Instead of one callback with a type code, a
     * GpmWebViewListener receives four kinds of events. Each kind is sent under its own
     * CallbackScheme address with its own id.
     */
    public void showHtmlFileDeprecated(WebViewMessage message) {
        Gson gson = new Gson();
        ShowWebViewDeprecated showWebView = gson.fromJson(message.data, ShowWebViewDeprecated.class);
        GpmWebViewConfiguration configuration = getConfiguration(showWebView);

        GpmWebViewListener webViewListener = new GpmWebViewListener() {
            @Override
            public void onOpenEvent(GpmWebViewException error) {
                // The open event is answered with the envelope's callback id and carries no data,
                // only an error when opening failed.
                WebViewMessage messageToSend = new WebViewMessage();
                messageToSend.scheme = CallbackScheme.CALLBACK;
                messageToSend.callback = message.callback;

                if(error != null) {
                    messageToSend.error = error.toString();
                }

                Gson gson = new Gson();
                String json = gson.toJson(messageToSend);
                GpmCommunicatorMessage responseMessage = new GpmCommunicatorMessage(DOMAIN, json, "");
                GpmCommunicatorPlugin.sendResponseMessage(responseMessage);
            }

            @Override
            public void onCloseEvent(GpmWebViewException error) {
                WebViewMessage messageToSend = new WebViewMessage();
                messageToSend.scheme = CallbackScheme.CLOSE_CALLBACK;
                // The close event is addressed to closeCallback, and extra carries the schemeEvent
                // id as decimal text, so 7 becomes "7" and -1 becomes "-1".
                messageToSend.callback = showWebView.closeCallback;
                messageToSend.extra = Integer.toString(showWebView.schemeEvent);

                if(error != null) {
                    messageToSend.error = error.toString();
                }

                Gson gson = new Gson();
                String json = gson.toJson(messageToSend);
                GpmCommunicatorMessage responseMessage = new GpmCommunicatorMessage(DOMAIN, json, "");
                GpmCommunicatorPlugin.sendResponseMessage(responseMessage);
            }

            @Override
            public void onPageLoadEvent(String data) {
                WebViewMessage messageToSend = new WebViewMessage();
                messageToSend.scheme = CallbackScheme.PAGE_LOAD_CALLBACK;
                // Page-load events go to pageLoadCallback with the listener's data string and
                // never carry an error.
                messageToSend.callback = showWebView.pageLoadCallback;
                messageToSend.data = data;

                Gson gson = new Gson();
                String json = gson.toJson(messageToSend);
                GpmCommunicatorMessage responseMessage = new GpmCommunicatorMessage(DOMAIN, json, "");
                GpmCommunicatorPlugin.sendResponseMessage(responseMessage);
            }

            @Override
            public void onSchemeEvent(String data, GpmWebViewException error) {
                WebViewMessage messageToSend = new WebViewMessage();
                messageToSend.scheme = CallbackScheme.SCHEME_EVENT_CALLBACK;
                // Scheme events go to the schemeEvent id, with the event's data string and any
                // error text.
                messageToSend.callback = showWebView.schemeEvent;
                messageToSend.data = data;

                if(error != null) {
                    messageToSend.error = error.toString();
                }

                Gson gson = new Gson();
                String json = gson.toJson(messageToSend);
                GpmCommunicatorMessage responseMessage = new GpmCommunicatorMessage(DOMAIN, json, "");
                GpmCommunicatorPlugin.sendResponseMessage(responseMessage);
            }
        };

        GpmWebView.showHtmlFileDeprecated(UnityPlayer.currentActivity, showWebView.data, configuration, showWebView.schemeList, webViewListener);
    }

    /**
     * Same flow as showHtmlFile, except that data is handed to GpmWebView.showHtmlString.
     */
    public void showHtmlString(WebViewMessage message) {
        Gson gson = new Gson();
        ShowWebView showWebView = gson.fromJson(message.data, ShowWebView.class);
        GpmWebViewConfiguration configuration = getConfiguration(showWebView);
        GpmWebViewCallback webViewCallback = new GpmWebViewCallback() {
            @Override
            public void onEvent(GpmWebViewCallbackType callbackType, String data, GpmWebViewException error) {
                sendWebViewMessage(message.callback, callbackType.ordinal(), data, error);
            }
        };

        GpmWebView.showHtmlString(UnityPlayer.currentActivity, showWebView.data, configuration, showWebView.schemeList, webViewCallback);
    }

    /**
     * Same four-event listener mapping as showHtmlFileDeprecated; only the final GpmWebView call
     * differs.
     */
    public void showHtmlStringDeprecated(WebViewMessage message) {
        Gson gson = new Gson();
        ShowWebViewDeprecated showWebView = gson.fromJson(message.data, ShowWebViewDeprecated.class);
        GpmWebViewConfiguration configuration = getConfiguration(showWebView);

        GpmWebViewListener webViewListener = new GpmWebViewListener() {
            @Override
            public void onOpenEvent(GpmWebViewException error) {
                WebViewMessage messageToSend = new WebViewMessage();
                messageToSend.scheme = CallbackScheme.CALLBACK;
                messageToSend.callback = message.callback;

                if(error != null) {
                    messageToSend.error = error.toString();
                }

                Gson gson = new Gson();
                String json = gson.toJson(messageToSend);
                GpmCommunicatorMessage responseMessage = new GpmCommunicatorMessage(DOMAIN, json, "");
                GpmCommunicatorPlugin.sendResponseMessage(responseMessage);
            }

            @Override
            public void onCloseEvent(GpmWebViewException error) {
                WebViewMessage messageToSend = new WebViewMessage();
                messageToSend.scheme = CallbackScheme.CLOSE_CALLBACK;
                messageToSend.callback = showWebView.closeCallback;
                messageToSend.extra = Integer.toString(showWebView.schemeEvent);

                if(error != null) {
                    messageToSend.error = error.toString();
                }

                Gson gson = new Gson();
                String json = gson.toJson(messageToSend);
                GpmCommunicatorMessage responseMessage = new GpmCommunicatorMessage(DOMAIN, json, "");
                GpmCommunicatorPlugin.sendResponseMessage(responseMessage);
            }

            @Override
            public void onPageLoadEvent(String data) {
                WebViewMessage messageToSend = new WebViewMessage();
                messageToSend.scheme = CallbackScheme.PAGE_LOAD_CALLBACK;
                messageToSend.callback = showWebView.pageLoadCallback;
                messageToSend.data = data;

                Gson gson = new Gson();
                String json = gson.toJson(messageToSend);
                GpmCommunicatorMessage responseMessage = new GpmCommunicatorMessage(DOMAIN, json, "");
                GpmCommunicatorPlugin.sendResponseMessage(responseMessage);
            }

            @Override
            public void onSchemeEvent(String data, GpmWebViewException error) {
                WebViewMessage messageToSend = new WebViewMessage();
                messageToSend.scheme = CallbackScheme.SCHEME_EVENT_CALLBACK;
                messageToSend.callback = showWebView.schemeEvent;
                messageToSend.data = data;

                if(error != null) {
                    messageToSend.error = error.toString();
                }

                Gson gson = new Gson();
                String json = gson.toJson(messageToSend);
                GpmCommunicatorMessage responseMessage = new GpmCommunicatorMessage(DOMAIN, json, "");
                GpmCommunicatorPlugin.sendResponseMessage(responseMessage);
            }
        };

        GpmWebView.showHtmlStringDeprecated(UnityPlayer.currentActivity, showWebView.data, configuration, showWebView.schemeList, webViewListener);
    }

    /**
     * Decodes a url and a ConfigurationSafeBrowsing. navigationBarColor is parsed into the
     * GpmSafeBrowsingConfiguration through Color.parseColor, under the same format rules as the
     * web view configuration. Events come back through sendWebViewMessage, as in the
     * non-deprecated show methods.
     */
    public void showSafeBrowsing(WebViewMessage message) {
        Gson gson = new Gson();
        ShowSafeBrowsing showSafeBrowsing = gson.fromJson(message.data, ShowSafeBrowsing.class);
        GpmWebViewCallback webViewCallback = new GpmWebViewCallback() {
            @Override
            public void onEvent(GpmWebViewCallbackType callbackType, String data, GpmWebViewException error) {
                sendWebViewMessage(message.callback, callbackType.ordinal(), data, error);
            }
        };

        GpmSafeBrowsingConfiguration configuration = new GpmSafeBrowsingConfiguration.Builder()
                .navigationBarColor(android.graphics.Color.parseColor(showSafeBrowsing.configuration.navigationBarColor))
                .build();

        GpmWebView.showSafeBrowsing(UnityPlayer.currentActivity, showSafeBrowsing.url, configuration, webViewCallback);
    }

    /**
     * Same flow as showHtmlFile, with data handed to GpmWebView.showUrl.
     */
    public void showUrl(WebViewMessage message) {
        Gson gson = new Gson();
        ShowWebView showWebView = gson.fromJson(message.data, ShowWebView.class);
        GpmWebViewConfiguration configuration = getConfiguration(showWebView);
        GpmWebViewCallback webViewCallback = new GpmWebViewCallback() {
            @Override
            public void onEvent(GpmWebViewCallbackType callbackType, String data, GpmWebViewException error) {
                sendWebViewMessage(message.callback, callbackType.ordinal(), data, error);
            }
        };
        GpmWebView.showUrl(UnityPlayer.currentActivity, showWebView.data, configuration, showWebView.schemeList, webViewCallback);
    }

    /**
     * Same listener mapping as the other deprecated show methods, ending in
     * GpmWebView.showUrlDeprecated.
     */
    public void showUrlDeprecated(WebViewMessage message) {
        Gson gson = new Gson();
        ShowWebViewDeprecated showWebView = gson.fromJson(message.data, ShowWebViewDeprecated.class);
        GpmWebViewConfiguration configuration = getConfiguration(showWebView);

        GpmWebViewListener webViewListener = new GpmWebViewListener() {
            @Override
            public void onOpenEvent(GpmWebViewException error) {
                WebViewMessage messageToSend = new WebViewMessage();
                messageToSend.scheme = CallbackScheme.CALLBACK;
                messageToSend.callback = message.callback;

                if(error != null) {
                    messageToSend.error = error.toString();
                }

                Gson gson = new Gson();
                String json = gson.toJson(messageToSend);
                GpmCommunicatorMessage responseMessage = new GpmCommunicatorMessage(DOMAIN, json, "");
                GpmCommunicatorPlugin.sendResponseMessage(responseMessage);
            }

            @Override
            public void onCloseEvent(GpmWebViewException error) {
                WebViewMessage messageToSend = new WebViewMessage();
                messageToSend.scheme = CallbackScheme.CLOSE_CALLBACK;
                messageToSend.callback = showWebView.closeCallback;
                messageToSend.extra = Integer.toString(showWebView.schemeEvent);

                if(error != null) {
                    messageToSend.error = error.toString();
                }

                Gson gson = new Gson();
                String json = gson.toJson(messageToSend);
                GpmCommunicatorMessage responseMessage = new GpmCommunicatorMessage(DOMAIN, json, "");
                GpmCommunicatorPlugin.sendResponseMessage(responseMessage);
            }

            @Override
            public void onPageLoadEvent(String data) {
                WebViewMessage messageToSend = new WebViewMessage();
                messageToSend.scheme = CallbackScheme.PAGE_LOAD_CALLBACK;
                messageToSend.callback = showWebView.pageLoadCallback;
                messageToSend.data = data;

                Gson gson = new Gson();
                String json = gson.toJson(messageToSend);
                GpmCommunicatorMessage responseMessage = new GpmCommunicatorMessage(DOMAIN, json, "");
                GpmCommunicatorPlugin.sendResponseMessage(responseMessage);
            }

            @Override
            public void onSchemeEvent(String data, GpmWebViewException error) {
                WebViewMessage messageToSend = new WebViewMessage();
                messageToSend.scheme = CallbackScheme.SCHEME_EVENT_CALLBACK;
                messageToSend.callback = showWebView.schemeEvent;
                messageToSend.data = data;

                if(error != null) {
                    messageToSend.error = error.toString();
                }

                Gson gson = new Gson();
                String json = gson.toJson(messageToSend);
                GpmCommunicatorMessage responseMessage = new GpmCommunicatorMessage(DOMAIN, json, "");
                GpmCommunicatorPlugin.sendResponseMessage(responseMessage);
            }
        };

        GpmWebView.showUrlDeprecated(UnityPlayer.currentActivity, showWebView.data, configuration, showWebView.schemeList, webViewListener);
    }

    /**
     * Passes url to GpmWebView.openWebBrowser with no callback or listener, so no event message is
     * ever sent back for this request.
     */
    public void showWebBrowser(WebViewMessage message) {
        Gson gson = new Gson();
        ShowWebBrowser showWebBrowser = gson.fromJson(message.data, ShowWebBrowser.class);

        GpmWebView.openWebBrowser(UnityPlayer.currentActivity, showWebBrowser.url);
    }

    /**
     * Addresses placed in the scheme field of outgoing messages, which the Unity side uses to tell
     * event kinds apart. WEBVIEW_CALLBACK serves the callback-based show methods, and the other
     * four serve the deprecated listener.
     */
    private class CallbackScheme {
        public static final String CALLBACK = "gpmwebview://callback";
        public static final String CLOSE_CALLBACK = "gpmwebview://closeCallback";
        public static final String PAGE_LOAD_CALLBACK = "gpmwebview://pageLoadCallback";
        public static final String SCHEME_EVENT_CALLBACK = "gpmwebview://schemeEvent";
        public static final String WEBVIEW_CALLBACK = "gpmwebview://webViewCallback";
    }

    /**
     * Incoming request addresses matched against WebViewMessage.scheme. Show, navigation, layout,
     * script and close schemes are handled only in onAsyncMessage. CAN_GO_BACK, CAN_GO_FORWARD,
     * IS_ACTIVE and the GET_ schemes are handled only in onSyncMessage, so sending one through the
     * wrong path yields no action or a null reply.
     */
    private class ApiScheme {
        public static final String SHOW_HTML_FILE = "gpmwebview://showHtmlFile";
        public static final String SHOW_HTML_FILE_DEPRECATED = "gpmwebview://showHtmlFileDeprecated";
        public static final String SHOW_HTML_STRING = "gpmwebview://showHtmlString";
        public static final String SHOW_HTML_STRING_DEPRECATED = "gpmwebview://showHtmlStringDeprecated";
        public static final String SHOW_SAFE_BROWSING = "gpmwebview://showSafeBrowsing";
        public static final String SHOW_URL = "gpmwebview://showUrl";
        public static final String SHOW_URL_DEPRECATED = "gpmwebview://showUrlDeprecated";
        public static final String SHOW_WEB_BROWSER = "gpmwebview://showWebBrowser";
        public static final String CLOSE = "gpmwebview://close";
        public static final String GO_BACK = "gpmwebview://goBack";
        public static final String GO_FORWARD = "gpmwebview://goForward";
        public static final String CAN_GO_BACK = "gpmwebview://canGoBack";
        public static final String CAN_GO_FORWARD = "gpmwebview://canGoForward";
        public static final String EXECUTE_JAVASCRIPT = "gpmwebview://executeJavaScript";
        public static final String IS_ACTIVE = "gpmwebview://isActive";
        public static final String GET_HEIGHT = "gpmwebview://getHeight";
        public static final String GET_WIDTH = "gpmwebview://getWidth";
        public static final String GET_X = "gpmwebview://getX";
        public static final String GET_Y = "gpmwebview://getY";
        public static final String SET_POSITION = "gpmwebview://setPosition";
        public static final String SET_SIZE = "gpmwebview://setSize";
        public static final String SET_MARGINS = "gpmwebview://setMargins";
        public static final String SET_FILE_DOWNLOAD_PATH = "gpmwebview://setFileDownloadPath";
    }

    /**
     * This type and the parameter types below are decoded from message.data, and each field name
     * doubles as the JSON key Gson looks for.
     */
    private class ExecuteJavaScript {
        public String script;
    }

    private class Margins {
        public int left;
        public int top;
        public int right;
        public int bottom;
    }

    private class Position {
        public int x;
        public int y;
    }

    private class Size {
        public int width;
        public int height;
    }

    private class ShowWebBrowser {
        public String url;
    }

    /**
     * Safe-browsing configuration, decoded by field name from the nested configuration object.
     */
    private class ConfigurationSafeBrowsing {
        public String navigationBarColor;
        public String navigationTextColor;
    }

    private class ShowSafeBrowsing {
        public String url;
        public ConfigurationSafeBrowsing configuration;
    }

    /**
     * Mirrors the JSON configuration object key for key. Gson maps by field name, so renaming a
     * field means that value is no longer read from requests.
     */
    private class Configuration {
        public int style;
        public int orientation;
        public boolean isClearCookie;
        public boolean isClearCache;
        public boolean isNavigationBarVisible;
        public String navigationBarColor;
        public String title;
        public boolean isBackButtonVisible;
        public boolean isForwardButtonVisible;
        public boolean supportMultipleWindows;
        public String userAgentString;
        public boolean hasPosition;
        /**
         * The position, size and margin numbers are passed to the builder alongside their has
         * flags unchanged; how each flag gates its numbers is decided inside
         * GpmWebViewConfiguration.
         */
        public int positionX;
        public int positionY;
        public boolean hasSize;
        public int sizeHeight;
        public int sizeWidth;
        public boolean hasMargins;
        public int marginsLeft;
        public int marginsTop;
        public int marginsRight;
        public int marginsBottom;
    }

    /**
     * Parameters for the callback-based show methods; data is the payload handed to whichever
     * GpmWebView show method the scheme selects.
     */
    private class ShowWebView {
        public int callback = -1;
        public String data;
        public List<String> schemeList;
        public Configuration configuration;
    }

    /**
     * Parameters for the deprecated show methods, with separate ids for close, scheme and
     * page-load events, each starting at -1.
     */
    private class ShowWebViewDeprecated {
        public int callback = -1;
        public int closeCallback = -1;
        public int schemeEvent = -1;
        public int pageLoadCallback = -1;
        public String data;
        public List<String> schemeList;
        public Configuration configuration;
    }
}
