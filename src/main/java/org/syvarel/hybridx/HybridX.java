/*
 * Process-wide singleton that sets up the hybrid runtime from the Application and the manifest
 * meta-data, and provides access to app updates. init must run first: it registers activity
 * lifecycle callbacks, keeps the application context, caches the fonts listed in meta-data and may
 * prebuild the main page view. enableUpdate and checkUpdate then pass configuration and a result
 * listener to UpdateManager. Its update info objects are converted into plain maps for callers.
 */
package org.syvarel.hybridx;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.util.Log;

import org.syvarel.hybridx.font.TypefaceCache;
import org.syvarel.hybridx.update.UpdateManager;

import java.util.HashMap;
import java.util.Map;

public class HybridX {

    private Context context;
    /**
     * Null until init finds a main-page entry. Package code reads it through getMainPageView and
     * releases it with clearMainView.
     */
    private HybridView mainPageView = null;

    public interface Listener {
        void onUpdateCheckResult(boolean isNew, Map<String, Object> current, Map<String, Object> latest);
    }

    /**
     * Argument keys for the Bundle that HybridFragment.onAttach reads.
     */
    public static final class Params {
        public static final String PAGE_URI = "uri";
        public static final String PAGE_PARAMS = "params";
        public static final String PAGE_OPTIONS = "options";

        private Params() {}
    }

    public static final class Update {
        public static final String EXTRA_VERSION_NAME = "versionName";

        private Update() {}
    }

    /**
     * Holder idiom: the instance is created when InstanceHolder is first used, and class
     * initialization guarantees this happens only once, even across threads.
     */
    private static class InstanceHolder {
        private static final HybridX instance = new HybridX();
    }

    public static HybridX sharedInstance() {
        return InstanceHolder.instance;
    }

    void clearMainView() {
        this.mainPageView = null;
    }

    HybridView getMainPageView() {
        return mainPageView;
    }

    public synchronized void init(Application application) {
        if (application == null) {
            throw new IllegalArgumentException("Application cannot be null.");
        }
        application.registerActivityLifecycleCallbacks(new HybridLifecycleCallbacks());
        context = application.getApplicationContext();
        ApplicationInfo info = null;
        try {
            // A failure here is only logged; info stays null and both loaders below return without
            // doing anything.
            info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("HybridX", "", e);
        }
        loadFonts(info);
        loadMainPage(info);
    }

    private void loadFonts(ApplicationInfo info) {
        if (info == null || info.metaData == null) {
            return;
        }
        // "load-fonts" lists further meta-data keys separated by "|", and each key's value is an
        // asset path under www/. Example: "a|b" with a = "f.ttf" loads asset www/f.ttf and caches
        // it as "a". An empty segment, as in "a||b", or a key with no value is skipped.
        String fonts = info.metaData.getString("load-fonts", null);
        if (fonts == null || fonts.isEmpty()) {
            return;
        }
        String[] fontArray = fonts.split("\\|");
        for (String key : fontArray) {
            if (key == null || key.isEmpty()) {
                continue;
            }
            String value = info.metaData.getString(key);
            if (value == null || value.isEmpty()) {
                continue;
            }
            Typeface typeface = null;
            // A font that fails to load is logged and left out of the cache, and the remaining
            // fonts are still tried.
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), "www/" + value);
            } catch (Exception e) {
                Log.e("HybridX", Log.getStackTraceString(e));
            }
            if (typeface != null) {
                TypefaceCache.getInstance().put(key, typeface);
            }
        }
    }

    private void loadMainPage(ApplicationInfo info) {
        if (info == null || info.metaData == null) {
            return;
        }
        String mainPageUri = info.metaData.getString("main-page", null);
        if (mainPageUri == null || mainPageUri.isEmpty()) {
            return;
        }
        // Built with the application context during init and given the main-page URI, then kept in
        // mainPageView for later use.
        mainPageView = new HybridView(context);
        mainPageView.setPageUri(mainPageUri);
        mainPageView.reloadIfPageUri();
    }

    private HybridX() {}

    /**
     * The three-argument form turns automatic upgrade on.
     */
    public synchronized void enableUpdate(String baseUrl, String appKey, String appSecret) {
        this.enableUpdate(baseUrl, appKey, appSecret, true);
    }

    public synchronized void enableUpdate(String baseUrl, String appKey, String appSecret, boolean autoUpgrade) {
        if (baseUrl == null || baseUrl.isEmpty()) {
            throw new IllegalArgumentException("baseUrl cannot be null or empty.");
        }
        if (appKey == null || appKey.isEmpty()) {
            throw new IllegalArgumentException("appKey cannot be null or empty.");
        }
        if (appSecret == null || appSecret.isEmpty()) {
            throw new IllegalArgumentException("appSecret cannot be null or empty.");
        }

        // Appends the api path with exactly one slash: both base "x" and base "x/" give "x/api".
        String url = baseUrl.endsWith("/") ? baseUrl + "api" : baseUrl + "/api";
        // Uses the context saved by init, so init has to be called before updates are enabled.
        UpdateManager.getInstance().enable(context, url, appKey, appSecret, autoUpgrade);
    }

    public synchronized void checkUpdate(Listener listener) {
        // Each info object is copied into a map with the keys name, mode, mainCode, subCode and
        // desc. A null object gives a null map, and with a null listener the result is dropped.
        UpdateManager.UpdateCheckListener updateListener = (isNewest, info, downloadInfo) -> {
            if (listener != null) {
                Map<String, Object> infoMap = null;
                if (info != null) {
                    infoMap = new HashMap<>();
                    infoMap.put("name", info.getName());
                    infoMap.put("mode", info.getMode());
                    infoMap.put("mainCode", info.getMainCode());
                    infoMap.put("subCode", info.getSubCode());
                    infoMap.put("desc", info.getDesc());
                }
                Map<String, Object> downloadInfoMap = null;
                if (downloadInfo != null) {
                    downloadInfoMap = new HashMap<>();
                    downloadInfoMap.put("name", downloadInfo.getName());
                    downloadInfoMap.put("mode", downloadInfo.getMode());
                    downloadInfoMap.put("mainCode", downloadInfo.getMainCode());
                    downloadInfoMap.put("subCode", downloadInfo.getSubCode());
                    downloadInfoMap.put("desc", downloadInfo.getDesc());
                }
                listener.onUpdateCheckResult(isNewest, infoMap, downloadInfoMap);
            }
        };
        UpdateManager.getInstance().checkUpdate(updateListener);
    }

}
