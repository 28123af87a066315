package com.caltato.webviewplugin.vo;

/**
 * The JSON message exchanged with Unity under the GPM_WEBVIEW domain. Gson maps JSON keys to these
 * field names and leaves null fields out of the JSON it writes.
 */
public class WebViewMessage {
    public String scheme;
    public int callback;
    public Integer callbackType;
    public String data;
    public String extra;
    public String error;
}
