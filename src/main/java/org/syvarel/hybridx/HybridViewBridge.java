/*
 * Lets a WebView page call native modules, and sends native events back into the page. Script
 * calls arrive through the two post methods. They look up a handler by module name in the shared
 * modules map, building it on first use, and pass it the method name and the parsed JSON params.
 * Lifecycle, back-key and top bar notifications go the other way as custom DOM events dispatched
 * on window through evaluateJavascript. Every handler gets the same activity, WebView and host.
 * destroy() should be the last call, because it tears down all cached handlers and nulls the
 * references that the event methods check.
 */
package org.syvarel.hybridx;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.syvarel.hybridx.handler.BroadcastHandler;
import org.syvarel.hybridx.handler.ClipboardHandler;
import org.syvarel.hybridx.handler.DialogHandler;
import org.syvarel.hybridx.handler.LocationPlugin;
import org.syvarel.hybridx.handler.NativeHandler;
import org.syvarel.hybridx.handler.NetworkHandler;
import org.syvarel.hybridx.handler.PageManager;
import org.syvarel.hybridx.handler.PluginManager;
import org.syvarel.hybridx.handler.SecurityManager;
import org.syvarel.hybridx.handler.StorageHandler;
import org.syvarel.hybridx.handler.TopBarHandler;
import org.syvarel.hybridx.handler.UpdatePlugin;

public class HybridViewBridge implements BridgeListener {

    /**
     * Callbacks the owning screen implements. Of these, the bridge itself calls only onPageBack;
     * it passes the host to every handler it builds, and the handlers drive the screen through it.
     */
    public interface BridgeHost {
        String getPageParams();
        void setQuality(int quality);
        void stopRefresh();
        void hideLoading();
        void setRequestCode(int requestCode);
        void onTopBarSetBackgroundColor(String color);
        void onTopBarShow(boolean animation);
        void onTopBarHide(boolean animation);
        void onTopBarSetForegroundStyle(String style);
        void onTopBarSetTitle(String title, String subTitle);
        void onTopBarSetTitleOptions(JSONArray options, int selected);
        void onTopBarSetTitleTabs(JSONArray tabs, int selected);
        void onPageSetFullScreen(boolean fullScreen);
        void onPageEvent(String name, String data);
        void onPageBack();
        void setPendingUri(Uri uri);
        void stopLoadMore();
        void onTopBarMenuInvalidate();
        void startRefresh();
        void showLoading();
        void startLoadMore();
    }

    private Activity activity;
    private WebView webView;
    private BridgeHost host;
    /**
     * Cache keyed by the module name that script passes. An entry exists only after script has
     * posted to that module at least once, so a module that is never called is never built.
     */
    private Map<String, NativeHandler> modules;


    public HybridViewBridge(Activity ctx, WebView webView, BridgeHost host) {
        this.activity = ctx;
        this.webView = webView;
        this.host = host;
        this.modules = new HashMap<>();
    }

    /**
     * Each cached handler is destroyed before the map is cleared. Nulling webView and host
     * afterwards turns every event method below, and __back_pressed, into a no-op through their
     * null checks.
     */
    public void destroy() {
        for (NativeHandler handler : modules.values()) {
            if(handler != null) {
                handler.destroy();
            }
        }
        modules.clear();
        modules = null;

        this.activity = null;
        this.webView = null;
        this.host = null;
    }

    /**
     * Maps a script-facing module name to its handler class and memoizes the instance. For
     * example, the first "device" call builds a ClipboardHandler, and later "device" calls reuse
     * that same object.
     */
    private NativeHandler getOrCreateModule(String moduleName) {
        NativeHandler module = modules.get(moduleName);
        if(module == null) {
            if("page".equals(moduleName)) {
                module = new PageManager(activity, webView, host);
            } else if("widget".equals(moduleName)) {
                module = new DialogHandler(activity, webView, host);
            } else if("topbar".equals(moduleName)) {
                module = new TopBarHandler(activity, webView, host);
            } else if("device".equals(moduleName)) {
                module = new ClipboardHandler(activity, webView, host);
            }else if("broadcast".equals(moduleName)) {
                module = new BroadcastHandler(activity, webView, host);
            }else if("plugin".equals(moduleName)) {
                module = new PluginManager(activity, webView, host);
            }else if("storage".equals(moduleName)) {
                module = new StorageHandler(activity, webView, host);
            } else if("location".equals(moduleName)) {
                module = new LocationPlugin(activity, webView, host);
            } else if("network".equals(moduleName)) {
                module = new NetworkHandler(activity, webView, host);
            } else if("security".equals(moduleName)) {
                module = new SecurityManager(activity, webView, host);
            } else if("update".equals(moduleName)) {
                module = new UpdatePlugin(activity, webView, host);
            }

            // An unknown name returns null and is not cached, so each later call with that name
            // runs through the whole chain again.
            if(module != null) {
                modules.put(moduleName, module);
            }
        }

        return module;
    }

    /**
     * Reads the cache without creating anything, so the result stays null until script has used
     * "broadcast". The cast holds because only a BroadcastHandler is ever stored under that key;
     * the three getters below follow the same rule for their keys.
     */
    public BroadcastHandler getBroadcastMgr() {
        NativeHandler module = modules.get("broadcast");
        if(module == null) {
            return null;
        }

        return (BroadcastHandler)module;
    }

    public NetworkHandler getNetworkMgr() {
        NativeHandler module = modules.get("network");
        if(module == null) {
            return null;
        }

        return (NetworkHandler)module;
    }

    public SecurityManager getSecurityMgr() {
        NativeHandler module = modules.get("security");
        if(module == null) {
            return null;
        }

        return (SecurityManager)module;
    }

    public TopBarHandler getTopBarMgr() {
        NativeHandler module = modules.get("topbar");
        if(module == null) {
            return null;
        }

        return (TopBarHandler)module;
    }

    /**
     * The script built in onBackKeyPressed reaches this as window.HybridX.__back_pressed when no
     * page listener cancelled the back event. It hands the back action to the host.
     */
    @JavascriptInterface
    public void __back_pressed() {
        if(host != null) {
            host.onPageBack();
        }
    }

    /**
     * Both action and data are placed inside single-quoted JS literals, so both pass through
     * escapeJsString; action becomes e.data and data becomes e.extras. For example, requestCode 5
     * with completed true produces e.requestCode=5;e.completed=true, since %b prints a boolean as
     * true or false.
     */
    @Override
    public void onPageResult(int requestCode, boolean completed, String action, String data) {
        if(webView == null) { return; }

        // Locale.US keeps the %d output as ASCII digits whatever the device locale is, so the
        // script stays valid JS.
        String script = String.format(Locale.US,
                "javascript:(function(){var e=document.createEvent('HTMLEvents');e.initEvent('native-page-result',true,true);" +
                        "e.requestCode=%d;e.completed=%b;e.data='%s';e.extras='%s';" +
                        "window.dispatchEvent(e);})()", requestCode, completed,
                DialogHandler.escapeJsString(action), DialogHandler.escapeJsString(data));
        webView.evaluateJavascript(script, null);
    }

    /**
     * Fires a fire-and-forget event: the null ValueCallback means the script's result is ignored.
     * The events below follow the same pattern with other event names.
     */
    public void onPageRefresh() {
        Log.d("HybridViewBridge", "onPageRefresh()");
        if(webView == null) { return; }

        String script = "javascript:(function(){var e=document.createEvent('HTMLEvents');e.initEvent('native-page-refresh',true,true);" +
                        "window.dispatchEvent(e);})()";
        webView.evaluateJavascript(script, null);
    }

    public void onPageLoadMore() {
        Log.d("HybridViewBridge", "onPageLoadMore()");
        if(webView == null) { return; }

        String script = "javascript:(function(){var e=document.createEvent('HTMLEvents');e.initEvent('native-page-loadmore',true,true);" +
                        "window.dispatchEvent(e);})()";
        webView.evaluateJavascript(script, null);
    }

    /**
     * The caller's name and data are both escaped, because each lands inside a quoted string in
     * the script.
     */
    public void onPageEvent(String name, String data) {
        if(webView == null) { return; }

        String script = String.format(Locale.US,
                "javascript:(function(){var e=document.createEvent('HTMLEvents');e.initEvent('native-page-userevent',true,true);" +
                        "e.name='%s';e.data='%s';window.dispatchEvent(e);})()",
                DialogHandler.escapeJsString(name), DialogHandler.escapeJsString(data));
        webView.evaluateJavascript(script, null);
    }

    public void onPageActive() {
        Log.d("HybridViewBridge", "onPageActive()");
        if(webView == null) { return; }

        String script = "javascript:(function(){var e=document.createEvent('HTMLEvents');e.initEvent('native-page-active',true,true);" +
                        "window.dispatchEvent(e);})()";
        webView.evaluateJavascript(script, null);
    }

    public void onPageInactive() {
        Log.d("HybridViewBridge", "onPageInactive()");
        if(webView == null) { return; }

        String script = "javascript:(function(){var e=document.createEvent('HTMLEvents');e.initEvent('native-page-inactive',true,true);" +
                        "window.dispatchEvent(e);})()";
        webView.evaluateJavascript(script, null);
    }

    public void onPageClose() {
        Log.d("HybridViewBridge", "onPageClose()");
        if(webView == null) { return; }

        String script = "javascript:(function(){var e=document.createEvent('HTMLEvents');e.initEvent('native-page-close',true,true);" +
                        "window.dispatchEvent(e);})()";
        webView.evaluateJavascript(script, null);
    }

    /**
     * The orientation int is passed to the page unchanged, as e.orientation.
     */
    public void onPageOrientationChange(int orientation) {
        if(webView == null) { return; }

        String script = String.format(Locale.US,
                "javascript:(function(){var e=document.createEvent('HTMLEvents');e.initEvent('native-page-orientationchange',true,true);" +
                        "e.orientation=%d;window.dispatchEvent(e);})()", orientation);
        webView.evaluateJavascript(script, null);
    }

    /**
     * The event is cancelable, so dispatchEvent returns false when a page listener calls
     * preventDefault, and handled becomes true. Otherwise the script calls back into
     * __back_pressed, which forwards to host.onPageBack. This is how a page can take over the back
     * key.
     */
    public void onBackKeyPressed() {
        if(webView == null) { return; }

        String script = "javascript:(function(){var e=document.createEvent('HTMLEvents');e.initEvent('native-device-backpress',true,true);" +
                        "var handled=!window.dispatchEvent(e);if(!handled){window.HybridX.__back_pressed();}})()";
        webView.evaluateJavascript(script, null);
    }

    /**
     * The menu item id reaches the page as e.id.
     */
    public void onTopBarMenuItemClick(int id) {
        if(webView == null) { return; }

        String script = String.format(Locale.US,
                "javascript:(function(){var e=document.createEvent('HTMLEvents');e.initEvent('native-topbar-menuitemclick',true,true);" +
                        "e.id=%d;window.dispatchEvent(e);})()", id);
        webView.evaluateJavascript(script, null);
    }

    /**
     * The selected title option's index reaches the page as e.index.
     */
    public void onTopBarOptionSelectChange(int index) {
        if(webView == null) { return; }

        String script = String.format(Locale.US,
                "javascript:(function(){var e=document.createEvent('HTMLEvents');e.initEvent('native-topbar-titleoptionchange',true,true);" +
                        "e.index=%d;window.dispatchEvent(e);})()", index);
        webView.evaluateJavascript(script, null);
    }

    /**
     * The selected title tab's index reaches the page as e.index.
     */
    public void onTopBarTabSelectChange(int index) {
        if(webView == null) { return; }

        String script = String.format(Locale.US,
                "javascript:(function(){var e=document.createEvent('HTMLEvents');e.initEvent('native-topbar-titletabchange',true,true);" +
                        "e.index=%d;window.dispatchEvent(e);})()", index);
        webView.evaluateJavascript(script, null);
    }

    /**
     * Entry point for script calls that expect no return value. An empty module or method, or an
     * unknown module, drops the call silently.
     */
    @JavascriptInterface
    public void postAsyncMessage(String module, String method, String params) {
        if(module == null || module.isEmpty() || method == null || method.isEmpty())
            return;

        NativeHandler moduleObj = getOrCreateModule(module);
        if(moduleObj == null) {
            return;
        }

        JSONObject p = null;
        // Malformed JSON is only logged: the handler is still called, with null params.
        if(params != null && !params.isEmpty()) {
            try {
                p = new JSONObject(params);
            } catch (JSONException exp) {
                Log.d("HybridViewBridge", "postAsyncMessage() parse params error: " + exp.getMessage());
            }
        }

        moduleObj.asyncHandle(method, p);
    }

    /**
     * Validates and parses the same way as postAsyncMessage, but returns the handler's string to
     * script as the result of the call. Rejected input returns null.
     */
    @JavascriptInterface
    public String postSyncMessage(String module, String method, String params) {
        if(module == null || module.isEmpty() || method == null || method.isEmpty())
            return null;

        NativeHandler moduleObj = getOrCreateModule(module);
        if(moduleObj == null) {
            return null;
        }

        JSONObject p = null;
        if(params != null && !params.isEmpty()) {
            try {
                p = new JSONObject(params);
            } catch (JSONException exp) {
                Log.d("HybridViewBridge", "postSyncMessage() parse params error: " + exp.getMessage());
            }
        }

        return moduleObj.syncHandle(method, p);
    }

    @Override
    public void onUploadProgress(long loaded, long total) {

    }
}
