/*
 * Handles the page's "check" action by remembering the page callback name and asking the
 * UpdateManager singleton to check for updates. The result arrives in notifyUpdateResult, which
 * turns the current and latest UpdateInfo into JSON text. It then posts a script to the WebView
 * that calls callback(isNew, current, latest) once. callbackName is a single field, so a second
 * check made before the first result arrives redirects that first result to the newer name.
 */
package org.syvarel.hybridx.handler;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;
import org.syvarel.hybridx.HybridViewBridge.BridgeHost;
import org.syvarel.hybridx.update.UpdateManager;
import org.syvarel.hybridx.update.model.PackageInfo;
import org.syvarel.hybridx.update.model.ReleaseInfo;
import org.syvarel.hybridx.update.model.UpdateInfo;

public class UpdatePlugin extends NativeHandler {

    private String callbackName;

    public UpdatePlugin(Activity activity, WebView webView, BridgeHost host) {
        super(activity, webView, host);
    }

    @Override
    public String syncHandle(String action, JSONObject params) {
        // No synchronous actions exist here, so the result is always null.
        return null;
    }

    @Override
    public void asyncHandle(String action, JSONObject params) {
        // Null params make every action a no-op, and any action other than "check" is ignored.
        if (params == null) {
            return;
        }

        if ("check".equals(action)) {
            callbackName = optCallback(params, "callback");
            UpdateManager.getInstance().checkUpdate(this::notifyUpdateResult);
        }
    }

    private void notifyUpdateResult(boolean isNew, UpdateInfo current, UpdateInfo latest) {
        // Without a WebView or a callback name, the result is dropped and the page gets nothing.
        if (webView == null || callbackName == null || callbackName.isEmpty()) {
            return;
        }

        String currentJson = toJson(current);
        String latestJson = toJson(latest);

        // Calls the page function once as callback(isNew, current, latest) and then sets it to
        // undefined. %b prints true or false, and a missing info becomes the literal null, for
        // example cb(false,null,null).
        String script = String.format("javascript:(function(){if(typeof %s ==='function'){" +
                "%s(%b," +
                "%s," +
                "%s" +
                ");%s=undefined;}})();", callbackName, callbackName, isNew, currentJson, latestJson, callbackName);

        // The script is built here and evaluated on the WebView's thread. evaluateJs checks
        // webView again because it can be null by the time the post runs.
        webView.post(() -> evaluateJs(script));
    }

    private void evaluateJs(String script) {
        if (webView == null) {
            return;
        }
        webView.evaluateJavascript(script, null);
    }

    /**
     * Returns the literal text null for a missing info. Otherwise it builds nested objects, adding
     * "release" and its "pkg" only when they are non-null. On a JSONException it returns whatever
     * keys were put before the failure.
     */
    private String toJson(UpdateInfo info) {
        if (info == null) {
            return "null";
        }

        JSONObject jsonInfo = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so any getter that returns null
            // leaves its field out instead of writing null.
            jsonInfo.put("id", info.getId());
            jsonInfo.put("name", info.getName());
            jsonInfo.put("desc", info.getDesc());
            jsonInfo.put("mode", info.getMode());
            jsonInfo.put("type", info.getType());
            jsonInfo.put("mainCode", info.getMainCode());
            jsonInfo.put("subCode", info.getSubCode());
            ReleaseInfo release = info.getRelease();
            if (release != null) {
                JSONObject jsonRel = new JSONObject();
                jsonRel.put("id", release.getId());
                jsonRel.put("backlog", release.getBacklog());

                PackageInfo pkg = release.getPkg();
                if (pkg != null) {
                    JSONObject jsonPkg = new JSONObject();
                    jsonPkg.put("id", pkg.getId());
                    jsonPkg.put("name", pkg.getName());
                    jsonPkg.put("size", pkg.getSize());

                    jsonRel.put("pkg", jsonPkg);
                }
                jsonInfo.put("release", jsonRel);
            }
        } catch (JSONException e) {
            Log.e("UpdateManager", e.getMessage(), e);
        }
        return jsonInfo.toString();
    }
}
