/*
 * Connects the web page to the app's LocalBroadcastManager. A "send" call broadcasts an action and
 * carries its data in the "data" extra. A "listen" call registers one receiver for a list of
 * actions and replaces any earlier one. Each matching broadcast, whether sent by the page or by
 * app code, becomes a 'native-receive-broadcast' window event in the WebView that carries the
 * action and the data. The manager is fetched lazily by whichever method needs it first, and there
 * is no synchronous method.
 */
package org.syvarel.hybridx.handler;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.syvarel.hybridx.HybridViewBridge.BridgeHost;

/**
 * 网页同应用间进行广播通讯处理
 * 可以监听网页广播或本地应用广播
 */

public class BroadcastHandler extends NativeHandler {
	private LocalBroadcastManager broadcastManager;
	private BroadcastReceiver receiver;

	public BroadcastHandler(Activity activity, WebView webView, BridgeHost host) {
		super(activity, webView, host);
	}

	private void sendBroadcast(String action, String data) {
		// optString yields "" for a missing action, and such a call is dropped here instead of
		// being broadcast.
		if (activity == null || action == null || action.isEmpty()) {
			return;
		}

		Intent intent = new Intent(action);
		// A missing data key gives "" from optString, so no extra is added and listeners see
		// e.data as null.
		if (data != null && !data.isEmpty()) {
			intent.putExtra("data", data);
		}

		if (broadcastManager == null) {
			broadcastManager = LocalBroadcastManager.getInstance(activity);
		}

		broadcastManager.sendBroadcast(intent);
	}

	public void unregisterReceiver() {
		if (activity == null || receiver == null) {
			return;
		}

		if (broadcastManager == null) {
			broadcastManager = LocalBroadcastManager.getInstance(activity);
		}

		broadcastManager.unregisterReceiver(receiver);
		receiver = null;
	}

	private void registerActions(JSONArray actions) {
		if (activity == null || actions == null || actions.length() == 0) {
			Log.e("BroadcastManager", "cannot call listen() with empty actions");
			return;
		}

		IntentFilter intentFilter = new IntentFilter();
		for (int i = 0; i < actions.length(); i++) {
			// Entries that are not strings are added in their text form.
			intentFilter.addAction(actions.optString(i));
		}

		if (broadcastManager == null) {
			broadcastManager = LocalBroadcastManager.getInstance(activity);
		}

		// Only one receiver is active, so a second listen replaces the first set of actions rather
		// than adding to it.
		if (receiver != null) {
			broadcastManager.unregisterReceiver(receiver);
			receiver = null;
		}

		receiver = new ActionReceiver();
		broadcastManager.registerReceiver(receiver, intentFilter);
	}

	private void dispatchEvent(String action, String data) {
		if (webView != null) {
			String format = "javascript:(function(){" +
					"var e=document.createEvent('HTMLEvents');" +
					"e.initEvent('native-receive-broadcast',true,true);" +
					"e.action=%s;" +
					"e.data=%s;" +
					"window.dispatchEvent(e);" +
					"})()";
			// Quoting makes the action a JS string literal; a null action becomes the string
			// "null", not JS null.
			String actionLiteral = JSONObject.quote(action != null ? action : "null");
			webView.evaluateJavascript(String.format(format, actionLiteral, toJsValue(data)), null);
		}
	}

	/**
	 * Data that parses whole as a JSON object, array, boolean or number is inserted as that literal.
	 * Anything else, text with more after a first value included, is inserted as a quoted string.
	 * For example, "42" gives 42, while "hi" and "12 apples" give "hi" and "12 apples" with quotes.
	 */
	private static String toJsValue(String data) {
		if (data == null) {
			return "null";
		}
		try {
			JSONTokener tokener = new JSONTokener(data);
			Object value = tokener.nextValue();
			// nextClean returns 0 only at the end of the input, so any further non-space text
			// means the data was not a single JSON value.
			if (tokener.nextClean() != 0) {
				return JSONObject.quote(data);
			}
			if (value == JSONObject.NULL) {
				return "null";
			}
			if (value instanceof JSONObject || value instanceof JSONArray || value instanceof Boolean) {
				return value.toString();
			}
			if (value instanceof Number) {
				return JSONObject.numberToString((Number) value);
			}
			// Any other parsed value, such as a JSON string, is quoted again from its text.
			return JSONObject.quote(String.valueOf(value));
		} catch (JSONException e) {
			return JSONObject.quote(data);
		}
	}

	@Override
	public void asyncHandle(String method, JSONObject data) {
		if (data == null) {
			return;
		}

		if ("send".equals(method)) {
			sendBroadcast(data.optString("action"), data.optString("data"));
		} else if ("listen".equals(method)) {
			registerActions(data.optJSONArray("actions"));
		}
	}

	@Override
	public String syncHandle(String method, JSONObject data) {
		return null;
	}

	private class ActionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// LocalBroadcastManager delivers on the main thread, which is where evaluateJavascript
			// on the WebView must be called.
			String action = intent.getAction();
			String data = intent.getStringExtra("data");
			dispatchEvent(action, data);
		}
	}
}
