// Stand-in for com.flipboard:goldengate (Flipboard's own library; not fetched): the base of the generated
// bridges that call a WebView page's JavaScript and read back its results as JSON.
package com.flipboard.goldengate;

import android.webkit.WebView;

public abstract class JavaScriptBridge {
    protected final WebView webView;
    private final JsonSerializer jsonSerializer;

    public JavaScriptBridge(WebView webView) {
        this(webView, new GsonJsonSerializer());
    }

    public JavaScriptBridge(WebView webView, JsonSerializer jsonSerializer) {
        this.webView = webView;
        this.jsonSerializer = jsonSerializer;
    }

    protected <T> String toJson(T value) {
        return jsonSerializer.toJson(value);
    }

    protected <T> T fromJson(String json, Class<T> type) {
        return jsonSerializer.fromJson(json, type);
    }
}
