/*
 * Gives web content synchronous access to files in the app's private files directory and to string
 * entries in one private SharedPreferences file. syncHandle maps each action name to a helper and
 * returns the result as a string. Booleans come back as "true" or "false", file contents as text,
 * and the file list as a JSON array. File actions first pass isInFilesDir, so names that resolve
 * outside the files directory are refused.
 */
package org.syvarel.hybridx.handler;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.syvarel.hybridx.HybridViewBridge;
import org.syvarel.hybridx.utils.FileUtils;

import java.io.File;
import java.io.IOException;

public class StorageHandler extends NativeHandler {

    public StorageHandler(Activity activity, WebView webView, HybridViewBridge.BridgeHost host) {
        super(activity, webView, host);
    }

    /**
     * Only "files" works without parameters. Any other name with null parameters, and any unknown
     * name, returns null.
     */
    @Override
    public String syncHandle(String name, JSONObject parameters) {
        if ("files".equals(name)) {
            return listFiles();
        }
        if (parameters == null) {
            return null;
        }
        if ("read".equals(name)) {
            String fileName = parameters.optString("fileName");
            // A name that resolves outside the files directory gives null for read and "false" for
            // the write actions.
            if (!isInFilesDir(fileName)) {
                return null;
            }
            return FileUtils.readFile(activity, fileName);
        }
        if ("save".equals(name)) {
            String fileName = parameters.optString("fileName");
            String content = parameters.optString("content");
            if (!isInFilesDir(fileName)) {
                return "false";
            }
            return FileUtils.saveFile(activity, fileName, content) ? "true" : "false";
        }
        if ("append".equals(name)) {
            String fileName = parameters.optString("fileName");
            String content = parameters.optString("content");
            if (!isInFilesDir(fileName)) {
                return "false";
            }
            return FileUtils.appendFile(activity, fileName, content) ? "true" : "false";
        }
        if ("remove".equals(name)) {
            String fileName = parameters.optString("fileName");
            if (!isInFilesDir(fileName)) {
                return "false";
            }
            return FileUtils.removeFile(activity, fileName) ? "true" : "false";
        }
        if ("getItem".equals(name)) {
            String key = parameters.optString("key");
            return getPreference(key);
        }
        if ("setItem".equals(name)) {
            String key = parameters.optString("key");
            String value = parameters.optString("value");
            return setPreference(key, value) ? "true" : "false";
        }
        if ("removeItem".equals(name)) {
            String key = parameters.optString("key");
            return removePreference(key) ? "true" : "false";
        }
        return null;
    }

    /**
     * Storage actions are synchronous only, so async calls have no effect.
     */
    @Override
    public void asyncHandle(String name, JSONObject parameters) {
        // ignored all methods
    }

    /**
     * Both paths are canonicalized, so "..", "." and symlinks are resolved before they are
     * compared. For example, "../shared_prefs/x.xml" resolves outside the files directory and is
     * rejected. The separator is appended so that a sibling such as files2 does not match as a
     * prefix. The check passes when activity or fileName is null, and fails on an IOException.
     */
    private boolean isInFilesDir(String fileName) {
        if (activity == null || fileName == null) {
            return true;
        }
        try {
            File base = activity.getFilesDir().getCanonicalFile();
            File target = new File(base, fileName).getCanonicalFile();
            return target.equals(base)
                    || target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            Log.e("StorageManager", Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Returns "[]" when there is no activity or the array cannot be built.
     */
    private String listFiles() {
        String result = "[]";
        if (activity != null) {
            String[] fileList = activity.fileList();
            try {
                JSONArray jsonArray = new JSONArray(fileList);
                result = jsonArray.toString();
            } catch (JSONException e) {
                Log.e("StorageManager", Log.getStackTraceString(e));
            }
        }
        return result;
    }

    /**
     * A blank or missing key, or a key that has no stored entry, gives the empty string.
     */
    private String getPreference(String key) {
        String result = "";
        if (activity == null || key == null || key.trim().isEmpty()) {
            return result;
        }
        // All three preference helpers share this file name, so keys set here are the ones read
        // and removed below.
        SharedPreferences preferences = activity.getSharedPreferences("hybridx_user_prefs", Context.MODE_PRIVATE);
        result = preferences.getString(key, result);
        return result;
    }

    private boolean setPreference(String key, String value) {
        boolean result = false;
        if (activity == null || key == null || key.trim().isEmpty() || value == null) {
            return result;
        }
        SharedPreferences preferences = activity.getSharedPreferences("hybridx_user_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // apply writes to disk in the background, so true means the change was accepted in memory,
        // not that it was persisted.
        editor.apply();
        return true;
    }

    private boolean removePreference(String key) {
        boolean result = false;
        if (activity == null || key == null || key.trim().isEmpty()) {
            return result;
        }
        SharedPreferences preferences = activity.getSharedPreferences("hybridx_user_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.apply();
        return true;
    }
}
