/*
 * Reports the device's network status to the page as a number: 0 for no connected network, 2 for
 * Wi-Fi and 1 for any other connected type. "getStatus" returns it synchronously as a decimal
 * string. "listen" registers one connectivity receiver on the activity, and each broadcast it
 * receives reads the status again and sends it as a 'native-network-statuschange' window event.
 * unregisterReceiver removes that receiver so that a later listen can register a new one.
 */
package org.syvarel.hybridx.handler;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.webkit.WebView;

import java.util.Locale;

import org.json.JSONObject;
import org.syvarel.hybridx.HybridViewBridge.BridgeHost;

public class NetworkHandler extends NativeHandler {
	private BroadcastReceiver networkReceiver;

	public NetworkHandler(Activity activity, WebView webView, BridgeHost host) {
		super(activity, webView, host);
	}

	private void registerReceiver() {
		if (activity == null) {
			return;
		}

		// A second listen while a receiver is registered does nothing, so each change is reported
		// once.
		if (networkReceiver == null) {
			networkReceiver = new NetworkChangeReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			activity.registerReceiver(networkReceiver, intentFilter);
		}
	}

	private void notifyStatusChanged() {
		int status = getNetworkStatus();

		// 通知网页网络类型发生变更
		if (webView != null) {
			String format = "javascript:(function(){" +
					"var e=document.createEvent('HTMLEvents');" +
					"e.initEvent('native-network-statuschange',true,true);" +
					"e.status=%d;" +
					"window.dispatchEvent(e);" +
					"})()";

			// Locale.US makes %d print ASCII digits whatever the default locale is.
			webView.evaluateJavascript(String.format(Locale.US, format, status), null);
		}
	}

	@Override
	public void asyncHandle(String method, JSONObject data) {
		if ("listen".equals(method)) {
			registerReceiver();
		}
	}

	@Override
	public String syncHandle(String method, JSONObject data) {
		if ("getStatus".equals(method)) {
			return "" + getNetworkStatus();
		}
		return null;
	}

	public void unregisterReceiver() {
		if (activity != null && networkReceiver != null) {
			activity.unregisterReceiver(networkReceiver);
			// Clearing the field lets a later listen register again.
			networkReceiver = null;
		}
	}

	private int getNetworkStatus() {
		if (activity == null) {
			return 0;
		}

		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No service, no active network, or a network that is not yet connected all count as 0.
		if (manager == null) {
			return 0;
		}

		NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
		if (activeNetwork == null || !activeNetwork.isConnected()) {
			return 0;
		} else if (ConnectivityManager.TYPE_WIFI == activeNetwork.getType()) {
			return 2;
		}

		return 1;
	}

	private class NetworkChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("NetworkManager", "Network status changed.");
			notifyStatusChanged();
		}
	}
}
