package org.syvarel.hybridx.plugin;

import android.app.Activity;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * What a plugin gets for one call: the page's callback, answered in the page's WebView.
 */
public class PluginContext {
    private final WebView webView;
    private final String callbackName;

    public PluginContext(Activity activity, WebView webView, String callbackName) {
        this.webView = webView;
        this.callbackName = callbackName;
    }

    /**
     * Calls the page's function callbackName(success, result); nothing when no name was given.
     */
    public void callback(boolean success, String result) {
        if (webView == null || callbackName == null || callbackName.isEmpty()) {
            return;
        }
        String script = String.format("javascript:(function(){if(typeof %s ==='function'){%s(%b,%s);}})();",
                callbackName, callbackName, success, JSONObject.quote(result));
        webView.post(() -> webView.evaluateJavascript(script, null));
    }
}
