/*
 * Gives the page access to the clipboard. "copy" runs asynchronously and puts the given text on
 * the system clipboard as a plain-text clip, and "paste" returns the clipboard's text
 * synchronously. The synchronous "getDeviceId" call passes the activity to DeviceUtil, and every
 * other method returns null.
 */
package org.syvarel.hybridx.handler;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.webkit.WebView;

import org.json.JSONObject;
import org.syvarel.hybridx.HybridViewBridge.BridgeHost;
import org.syvarel.hybridx.utils.DeviceUtil;

/**
 * 剪切板管理器
 */

public class ClipboardHandler extends NativeHandler {
	/**
	 * Label attached to copied clips; reading the clipboard ignores it.
	 */
	public static final String CLIP_LABEL = "text";

	public ClipboardHandler(Activity activity, WebView webView, BridgeHost host) {
		super(activity, webView, host);
	}

	private void copyOnUiThread(final String text) {
		if (webView == null) {
			return;
		}

		// Posting to the WebView runs the write on the UI thread; without a WebView the copy is
		// dropped.
		webView.post(() -> setClipboardText(text));
	}

	private void setClipboardText(String text) {
		if (activity == null) {
			return;
		}

		ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData data = ClipData.newPlainText(CLIP_LABEL, text);
		if (cm != null) {
			cm.setPrimaryClip(data);
		}
	}

	@Override
	public void asyncHandle(String method, JSONObject data) {
		if (data == null) {
			return;
		}

		if ("copy".equals(method)) {
			// A missing text key gives "", which still replaces the clipboard with an empty clip.
			copyOnUiThread(data.optString("text"));
		}
	}

	@Override
	public String syncHandle(String method, JSONObject data) {
		if ("paste".equals(method)) {
			return readClipboardText();
		} else if ("getDeviceId".equals(method)) {
			return DeviceUtil.getDeviceId(activity);
		}

		return null;
	}

	/**
	 * Joins the text of every clip item that has text, with no separator. Returns "" when there is
	 * no activity, clipboard service or primary clip.
	 */
	private String readClipboardText() {
		if (activity == null) {
			return "";
		}

		ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

		String text = "";
		if (cm != null && cm.hasPrimaryClip()) {
			ClipData clipData = cm.getPrimaryClip();
			if (clipData != null) {
				int len = clipData.getItemCount();
				for (int i = 0; i < len; i++) {
					// An item without text, such as a copied URI or intent, adds nothing.
					CharSequence itemText = clipData.getItemAt(i).getText();
					if (itemText != null) {
						text += itemText;
					}
				}
			}
		}

		return text;
	}
}
