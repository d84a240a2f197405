/*
 * Asks a server for a newer page package and, when autoUpgrade is on, installs it. enable stores
 * the context and the server settings. checkUpdate copies them and queues check on a single
 * background thread, which reads the stored subCode, queries the server and compares the two. When
 * the package is new, install downloads it to the cache, checks its size, unpacks it, puts it in
 * place of files/hybridx/www, saves its subCode and broadcasts ACTION_UPDATE. The listener's
 * answer is posted to the main thread.
 */
package org.syvarel.hybridx.update;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.pm.PackageInfoCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.syvarel.hybridx.HybridX;
import org.syvarel.hybridx.update.model.PackageInfo;
import org.syvarel.hybridx.update.model.ReleaseInfo;
import org.syvarel.hybridx.update.model.UpdateInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Hot update of the page package. A check asks the update server whether it has a newer page
 * package for this app version; with autoUpgrade that package is downloaded and unpacked into
 * files/hybridx/www, from where HybridView then loads its pages, and open HybridViews are told to
 * reload.
 * <p>
 * The server API (stubs/UpdateServer.java is a stand-in), appKey and appSecret as query
 * parameters of every call:
 * GET {apiUrl}/check?mainCode=M&amp;subCode=S answers {"current": info or null, "latest": info or
 * null}; GET {apiUrl}/packages/{pkg name} sends the package zip. A refusal is any other status.
 */
public class UpdateManager {

    /**
     * Called on the main thread; isNew is false whenever the check itself failed.
     */
    public interface UpdateCheckListener {
        void onUpdateCheckResult(boolean isNew, UpdateInfo current, UpdateInfo latest);
    }

    private static final String TAG = "UpdateManager";
    /**
     * Keys in a private preferences file: KEY_SUB_CODE holds the subCode of the installed package,
     * 0 before any install, and KEY_STATUS is set to true after a successful install.
     */
    private static final String PREFS = "hbridx_update_share_data";
    private static final String KEY_STATUS = "hbridx_update_share_data_status";
    private static final String KEY_SUB_CODE = "hbridx_update_share_data_subcode";
    private static final String ACTION_UPDATE = "org.syvarel.hybridx.action.update";
    /**
     * Milliseconds, used for both the connect timeout and the read timeout in get.
     */
    private static final int TIMEOUT = 15000;

    private static final UpdateManager INSTANCE = new UpdateManager();

    /** One check at a time, so two installs never overlap. */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private Context context;
    private String apiUrl;
    private String appKey;
    private String appSecret;
    private boolean autoUpgrade;

    private UpdateManager() {}

    public static UpdateManager getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the application context instead of the one passed in, so this singleton does not hold
     * on to an Activity; a null context leaves update disabled.
     */
    public synchronized void enable(Context context, String apiUrl, String appKey, String appSecret, boolean autoUpgrade) {
        this.context = context == null ? null : context.getApplicationContext();
        this.apiUrl = apiUrl;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.autoUpgrade = autoUpgrade;
    }

    /**
     * Answers the listener on the main thread with (isNew, current, latest); (false, null, null)
     * when update is not enabled or the server refuses or can't be reached.
     */
    public synchronized void checkUpdate(UpdateCheckListener listener) {
        if (context == null || apiUrl == null) {
            Log.w(TAG, "Update is not enabled (HybridX.init and enableUpdate must run first).");
            answer(listener, false, null, null);
            return;
        }
        final Context context = this.context;
        final String apiUrl = this.apiUrl;
        // Key and secret are URI-encoded once here. All values are copied under the lock, so a
        // later enable does not change a check that is already queued.
        final String auth = "appKey=" + Uri.encode(appKey) + "&appSecret=" + Uri.encode(appSecret);
        final boolean autoUpgrade = this.autoUpgrade;
        executor.execute(() -> check(context, apiUrl, auth, autoUpgrade, listener));
    }

    private void check(Context context, String apiUrl, String auth, boolean autoUpgrade, UpdateCheckListener listener) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // This is 0 before the first install, so any latest with a subCode of 1 or more counts as
        // new.
        int subCode = prefs.getInt(KEY_SUB_CODE, 0);
        UpdateInfo current;
        UpdateInfo latest;
        try {
            // The app's version code, cast to int, is sent to the server as mainCode.
            int mainCode = (int) PackageInfoCompat.getLongVersionCode(
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            get(apiUrl + "/check?" + auth + "&mainCode=" + mainCode + "&subCode=" + subCode, body);
            JSONObject json = new JSONObject(body.toString("UTF-8"));
            current = parseInfo(json.optJSONObject("current"));
            latest = parseInfo(json.optJSONObject("latest"));
        } catch (IOException | JSONException | PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Update check failed: " + e);
            answer(listener, false, null, null);
            return;
        }

        // Only subCodes are compared: with 3 stored, a latest of 5 is new, while a latest of 3 or
        // no latest at all is not.
        boolean isNew = latest != null && latest.getSubCode() > subCode;
        if (isNew && autoUpgrade) {
            try {
                install(context, apiUrl, auth, latest, prefs);
            } catch (IOException e) {
                // An install failure is only logged; the listener still gets isNew as true, along
                // with the infos from the server.
                Log.e(TAG, "Update install failed: " + e);
            }
        }
        answer(listener, isNew, current, latest);
    }

    /**
     * Downloads the package, checks its size, unpacks it beside files/hybridx/www and then puts it
     * in that folder's place, keeps its subCode, and tells HybridViews to reload.
     */
    private void install(Context context, String apiUrl, String auth, UpdateInfo latest, SharedPreferences prefs) throws IOException {
        // A latest without a release or without a package can't be installed; the IOException is
        // caught and logged by check.
        PackageInfo pkg = latest.getRelease() == null ? null : latest.getRelease().getPkg();
        if (pkg == null) {
            throw new IOException("the latest version names no package");
        }
        File zip = new File(context.getCacheDir(), "hybridx-update.zip");
        try {
            try (OutputStream out = new FileOutputStream(zip)) {
                get(apiUrl + "/packages/" + Uri.encode(pkg.getName()) + "?" + auth, out);
            }
            // The download must match the size the server announced. For example, a size of 5000
            // against a 4990-byte file throws here, the finally block deletes the zip, and www
            // stays untouched.
            if (zip.length() != pkg.getSize()) {
                throw new IOException("package has " + zip.length() + " bytes, not " + pkg.getSize());
            }
            File root = new File(context.getFilesDir(), "hybridx");
            File unpacked = new File(root, "www.new");
            File www = new File(root, "www");
            // Leftovers from an earlier failed unpack are removed first.
            delete(unpacked);
            unzip(zip, unpacked);
            // The old www is deleted only after the new tree has unpacked in full, so a broken zip
            // leaves the current pages in place.
            delete(www);
            if (!unpacked.renameTo(www)) {
                throw new IOException("can't move " + unpacked + " to " + www);
            }
        } finally {
            // The cached zip is removed whether or not the install succeeded.
            zip.delete();
        }

        // Reached only after the swap succeeded, so the stored subCode always matches what www
        // holds; commit writes synchronously, on this background thread.
        prefs.edit().putInt(KEY_SUB_CODE, latest.getSubCode()).putBoolean(KEY_STATUS, true).commit();
        Intent intent = new Intent(ACTION_UPDATE);
        intent.putExtra(HybridX.Update.EXTRA_VERSION_NAME, latest.getName());
        // LocalBroadcastManager delivers the broadcast within this process only, with the new
        // version's name as an extra.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static void answer(UpdateCheckListener listener, boolean isNew, UpdateInfo current, UpdateInfo latest) {
        if (listener == null) {
            return;
        }
        // Posting to the main looper lets listeners touch views directly.
        new Handler(Looper.getMainLooper()).post(() -> listener.onUpdateCheckResult(isNew, current, latest));
    }

    /** Copies the body of a 200 answer to out; any other status is an IOException. */
    private static void get(String url, OutputStream out) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // getResponseCode connects and sends the request; any status other than 200, including
            // other 2xx codes, throws.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("server answered HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                copy(in, out);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static UpdateInfo parseInfo(JSONObject json) {
        if (json == null) {
            return null;
        }
        ReleaseInfo release = null;
        JSONObject jsonRel = json.optJSONObject("release");
        if (jsonRel != null) {
            PackageInfo pkg = null;
            JSONObject jsonPkg = jsonRel.optJSONObject("pkg");
            if (jsonPkg != null) {
                // The opt getters turn missing fields into empty strings or 0, so a missing size
                // becomes 0 and then fails the size check in install.
                pkg = new PackageInfo(jsonPkg.optString("id"), jsonPkg.optString("name"), jsonPkg.optLong("size"));
            }
            release = new ReleaseInfo(jsonRel.optString("id"), jsonRel.optString("backlog"), pkg);
        }
        return new UpdateInfo(json.optString("id"), json.optString("name"), json.optString("desc"),
                json.optInt("mode"), json.optInt("type"), json.optInt("mainCode"), json.optInt("subCode"), release);
    }

    private static void unzip(File zip, File dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(dir, entry.getName());
                // Each entry's canonical path must lie under dir; a name such as ../x resolves
                // outside it and aborts the unzip.
                if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    throw new IOException("Entry outside the package folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // A file entry can come before the entry for its folder, or with no folder entry
                // at all, so its parent folders are created here.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    // ZipInputStream returns -1 at the end of each entry, so copy writes only the
                    // current entry.
                    copy(in, out);
                }
            }
        }
    }

    private static void delete(File file) {
        // Deletes depth first. listFiles returns null for a plain file or a missing path, so the
        // recursion stops there, and deleting a missing path does nothing.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
