package org.syvarel.hybridx.handler;

import android.app.Activity;
import android.webkit.WebView;

import org.json.JSONObject;
import org.syvarel.hybridx.HybridViewBridge.BridgeHost;

public abstract class NativeHandler {
	protected Activity activity;
	protected WebView webView;
	protected BridgeHost host;

	public NativeHandler(Activity activity, WebView webView, BridgeHost host) {
		this.activity = activity;
		this.webView = webView;
		this.host = host;
	}

	/**
	 * Drops the references. Subclasses check them for null, so later calls become no-ops.
	 */
	public void destroy() {
		this.activity = null;
		this.webView = null;
		this.host = null;
	}

	/**
	 * The page's callback name under key, or "" (no callback) when it is not a plain name such as
	 * cb or app.onDone, so that the value spliced into native's scripts can only name a function.
	 */
	public static String optCallback(JSONObject params, String key) {
		String name = params.optString(key);
		return name.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*") ? name : "";
	}

	abstract public void asyncHandle(String method, JSONObject data);

	/**
	 * Returns the result as a string, or null when the method is not handled.
	 */
	abstract public String syncHandle(String method, JSONObject data);
}
