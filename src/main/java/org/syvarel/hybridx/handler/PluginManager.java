/*
 * Runs named native plugins for the web page. "execute" loads a class by name on first use, caches
 * one instance per name, and calls it with the action and the raw argument string. "destroy" calls
 * a cached instance's destroy and removes it from the cache. Execution is posted to the WebView.
 * Failures, such as a class that cannot be loaded, a class that does not implement INativePlugin,
 * or an exception from execute, reach the page through PluginContext.callback(false, message)
 * under the callback name the page supplied. syncHandle supports no methods and returns null.
 */
package org.syvarel.hybridx.handler;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import java.util.HashMap;

import org.json.JSONObject;
import org.syvarel.hybridx.HybridViewBridge;
import org.syvarel.hybridx.plugin.INativePlugin;
import org.syvarel.hybridx.plugin.PluginContext;

public class PluginManager extends NativeHandler {

    private final static String TAG = "PluginManager";

    /**
     * Keyed by the class name string exactly as sent. Each name maps to at most one instance,
     * which is reused by every later execute until destroy removes it.
     */
    private final HashMap<String, INativePlugin> plugins = new HashMap<>();

    public PluginManager(Activity activity, WebView webView, HybridViewBridge.BridgeHost host) {
        super(activity, webView, host);
    }

    @Override
    public void asyncHandle(String methodName, JSONObject params) {
        // Null params ends both "execute" and "destroy" before they read any argument.
        if (params == null) {
            return;
        }

        if ("execute".equals(methodName)) {
            String className = params.optString("className");
            String action = params.optString("action");
            String args = params.optString("params");
            String callback = optCallback(params, "callback");
            postExecute(className, action, args, callback);
        } else if ("destroy".equals(methodName)) {
            String className = params.optString("className");
            destroyPlugin(className);
        }
    }

    @Override
    public String syncHandle(String methodName, JSONObject params) {
        return null;
    }

    private void postExecute(final String className, final String action, final String args, final String callbackName) {
        Log.d(TAG, "execute()");
        if (webView == null) {
            return;
        }

        webView.post(() -> executePlugin(callbackName, className, action, args));
    }

    /**
     * Runs directly from asyncHandle rather than being posted. Names that are not cached are
     * ignored, and the entry is removed even when its stored value is null.
     */
    private void destroyPlugin(final String className) {
        if (plugins.containsKey(className)) {
            INativePlugin plugin = plugins.get(className);
            if (plugin != null) {
                plugin.destroy();
            }

            plugins.remove(className);
        }
    }

    private void executePlugin(final String callbackName, final String className, final String action, final String args) {
        if (activity == null || webView == null) {
            return;
        }

        // A new PluginContext is built for every call, so a cached plugin still answers through
        // the callback name of the current request.
        PluginContext pc = new PluginContext(activity, webView, callbackName);
        INativePlugin plugin = null;
        if (plugins.containsKey(className)) {
            plugin = plugins.get(className);
        } else {
            try {
                // initialize=false loads the class without running its static initializers; they
                // run when newInstance first creates an object. newInstance needs an accessible
                // no-argument constructor, and any failure is only logged, leaving plugin null.
                Class<?> pluginClass = Class.forName(className, false, PluginManager.class.getClassLoader());
                // The type is checked before instantiating, so a class that is not a plugin is
                // never constructed or cached.
                if (INativePlugin.class.isAssignableFrom(pluginClass)) {
                    Object instance = pluginClass.newInstance();
                    if (instance instanceof INativePlugin) {
                        plugin = (INativePlugin) instance;
                        plugins.put(className, plugin);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }

        if (plugin == null) {
            // For example, an unknown "com.example.Foo" produces "Plugin: com.example.Foo not
            // found", which is sent to the page as a failed callback.
            String error = String.format("Plugin: %s not found", className);
            Log.e(TAG, error);
            pc.callback(false, error);
            return;
        }

        try {
            plugin.execute(pc, action, args);
        } catch (Exception e) {
            // The exception message is embedded in the error, so an exception with a null message
            // reports "execute error: null".
            String error = String.format("Plugin: %s execute error: %s", className, e.getMessage());
            Log.e(TAG, error);
            pc.callback(false, error);
        }
    }

}
