package org.syvarel.hybridx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;

/**
 * Plays a local page in a HybridActivity as the app starts it: a page's bridge calls go through
 * the HybridX object that the WebView holds, native answers are read from the scripts it evaluates.
 */
public final class TestPages {
    private TestPages() {}

    /** The launcher screen with the main page. */
    public static HybridActivity launch() {
        return Robolectric.buildActivity(HybridActivity.class).setup().get();
    }

    /** A page screen as page.open starts it. */
    public static HybridActivity open(String uri, String params, String options) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HybridActivity.class);
        intent.putExtra("uri", uri);
        intent.putExtra("params", params);
        intent.putExtra("options", options);
        return Robolectric.buildActivity(HybridActivity.class, intent).setup().get();
    }

    public static WebView webView(Activity activity) {
        return find(activity.getWindow().getDecorView());
    }

    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = find(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static HybridViewBridge bridge(Activity activity) {
        return (HybridViewBridge) shadowOf(webView(activity)).getJavascriptInterface("HybridX");
    }

    /** window.HybridX.postAsyncMessage(module, method, json), then the posted work runs. */
    public static void async(Activity activity, String module, String method, String json) {
        bridge(activity).postAsyncMessage(module, method, json);
        idle();
    }

    /** window.HybridX.postSyncMessage(module, method, json). */
    public static String sync(Activity activity, String module, String method, String json) {
        return bridge(activity).postSyncMessage(module, method, json);
    }

    /** The last script that native evaluated in the page. */
    public static String lastJs(Activity activity) {
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
