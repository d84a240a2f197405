/*
 * Turns page-level bridge calls from the web content into native actions, chosen by method name:
 * opening hybrid or remote pages, launching activities by class name, viewing a URI, capturing or
 * picking media, finishing with a result, and relaying full-screen, refresh, load-more and page
 * events to the host. asyncHandle reads arguments with optString, optInt and optBoolean, so a
 * missing key arrives as "", 0 or false. Each action is then posted to the WebView, so it runs
 * later on the view's thread rather than inside the bridge call. syncHandle answers getParams and
 * getOrientation straight away. The activity, webView and host fields come from NativeHandler, and
 * each step quietly returns when the field it needs is null.
 */
package org.syvarel.hybridx.handler;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.Toast;

import org.json.JSONObject;
import org.syvarel.hybridx.HybridActivity;
import org.syvarel.hybridx.HybridViewBridge;
import org.syvarel.hybridx.R;
import org.syvarel.hybridx.RemoteActivity;
import org.syvarel.hybridx.utils.CaptureUris;
import org.syvarel.hybridx.views.mediapicker.MediaPicker;
import org.syvarel.hybridx.views.mediapicker.listener.MediaPickerListener;

import pub.devrel.easypermissions.EasyPermissions;

public class PageManager extends NativeHandler {

    private final static String TAG = "PageManager";

    public PageManager(Activity activity, WebView webView, HybridViewBridge.BridgeHost host) {
        super(activity, webView, host);
    }

    /**
     * Unknown method names match no branch and do nothing. close, startRefresh, stopRefresh,
     * startLoadMore and stopLoadMore run even when params is null; every other branch returns on
     * null params.
     */
    @Override
    public void asyncHandle(String methodName, JSONObject params) {
        if ("open".equals(methodName)) {
            if (params == null) {
                return;
            }

            String uri = params.optString("uri");
            String urlParams = params.optString("params");
            String options = params.optString("options");
            openPage(uri, urlParams, options);
        } else if ("openForResult".equals(methodName)) {
            if (params == null) {
                return;
            }

            String uri = params.optString("uri");
            String urlParams = params.optString("params");
            String options = params.optString("options");
            // A missing requestCode becomes 0, and that value is passed unchanged to
            // startActivityForResult.
            int requestCode = params.optInt("requestCode");
            openPageForResult(uri, urlParams, options, requestCode);
        } else if ("close".equals(methodName)) {
            close();
        } else if ("closeWithResult".equals(methodName)) {
            if (params == null) {
                return;
            }

            // A missing "completed" key reads as false, which later becomes RESULT_CANCELED in
            // finishWithResult.
            boolean completed = params.optBoolean("completed");
            String result = params.optString("result");
            closeWithResult(completed, result);
        } else if ("launch".equals(methodName)) {
            if (params == null) {
                return;
            }

            String className = params.optString("className");
            String activityParams = params.optString("params");
            launchActivity(className, activityParams);
        } else if ("launchForResult".equals(methodName)) {
            if (params == null) {
                return;
            }

            String className = params.optString("className");
            String activityParams = params.optString("params");
            int requestCode = params.optInt("requestCode");
            launchActivityForResult(className, activityParams, requestCode);
        } else if ("openUrl".equals(methodName)) {
            if (params == null) {
                return;
            }

            String url = params.optString("url");
            String options = params.optString("options");
            openUrl(url, options);
        } else if ("view".equals(methodName)) {
            if (params == null) {
                return;
            }

            String uri = params.optString("uri");
            String mime = params.optString("mime");
            viewUri(uri, mime);
        } else if ("capture".equals(methodName)) {
            if (params == null) {
                return;
            }

            String mime = params.optString("mime");
            boolean edit = params.optBoolean("edit");
            // The JSON key is "level", but the value is used as the quality. It defaults to 0 and
            // is later handed to host.setQuality.
            int quality = params.optInt("level");
            int requestCode = params.optInt("requestCode");
            capture(mime, edit, quality, requestCode);
        } else if ("pick".equals(methodName)) {
            if (params == null) {
                return;
            }

            String mime = params.optString("mime");
            // multi decides the picker's limit in startPick: 9 items when true, 1 when false.
            boolean multi = params.optBoolean("multi");
            boolean edit = params.optBoolean("edit");
            int quality = params.optInt("level");
            int requestCode = params.optInt("requestCode");
            pick(mime, multi, edit, quality, requestCode);
        } else if ("setFullScreen".equals(methodName)) {
            if (params == null) {
                return;
            }

            boolean enabled = params.optBoolean("fullScreen");
            setFullScreen(enabled);
        } else if ("startRefresh".equals(methodName)) {
            startRefresh();
        } else if ("stopRefresh".equals(methodName)) {
            stopRefresh();
        } else if ("startLoadMore".equals(methodName)) {
            startLoadMore();
        } else if ("stopLoadMore".equals(methodName)) {
            stopLoadMore();
        } else if ("fireEvent".equals(methodName)) {
            if (params == null) {
                return;
            }

            String name = params.optString("name");
            String data = params.optString("data");
            fireEvent(name, data);
        }
    }

    /**
     * Results are returned as strings. The orientation int is turned into text with "" + value, so
     * portrait gives "1" and landscape gives "2". Any other method name returns null.
     */
    @Override
    public String syncHandle(String methodName, JSONObject params) {
        if ("getParams".equals(methodName)) {
            return getParams();
        } else if ("getOrientation".equals(methodName)) {
            return "" + getOrientation();
        }

        return null;
    }

    private void openPage(final String uri, final String params, final String options) {
        if (webView == null) {
            return;
        }

        // Posting defers the work, so asyncHandle returns before the new page has started.
        webView.post(() -> startHybridPage(uri, params, options));
    }

    /**
     * Reached only through openUrl. RemoteActivity receives just the "uri" and "options" extras;
     * no "params" extra is sent.
     */
    private void openRemotePage(final String uri, final String options) {
        if (activity == null) {
            return;
        }

        // use RemoteActivity to open a remote web page
        Intent intent = new Intent(activity, RemoteActivity.class);
        intent.putExtra("uri", uri);
        intent.putExtra("options", options);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            showToast(activity, "RemoteActivity Not Found");
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    private void openPageForResult(final String uri, final String params, final String options, final int requestCode) {
        if (webView == null) {
            return;
        }

        // The requestCode travels with the posted lambda, so the result comes back to this
        // activity's onActivityResult under the code the page chose.
        webView.post(() -> startHybridPageForResult(uri, params, options, requestCode));
    }

    /**
     * Runs on the caller's thread with no posting, because the value must be returned at once. It
     * returns null when there is no host.
     */
    private String getParams() {
        if (host == null) {
            return null;
        }

        return host.getPageParams();
    }

    private void close() {
        if (webView == null) {
            return;
        }

        webView.post(this::finishActivity);
    }

    private void closeWithResult(final boolean completed, final String result) {
        Log.d(TAG, String.format("closeWithResult(%b, '%s')", completed, result));
        if (webView == null) {
            return;
        }

        // The result string is stored in the Intent by finishWithResult; this method only moves
        // that work onto the view's thread.
        webView.post(() -> finishWithResult(completed, result));
    }

    /**
     * optString never yields null, so a missing className arrives here as "" and passes the null
     * check.
     */
    private void launchActivity(final String className, final String params) {
        if (className == null) {
            Log.e(TAG, "launch() className cannot be null");
            return;
        }

        if (webView == null) {
            return;
        }

        webView.post(() -> startActivityByName(className, params));
    }

    private void launchActivityForResult(final String className, final String params, final int requestCode) {
        if (className == null) {
            Log.e(TAG, "launch() className cannot be null");
            return;
        }

        if (webView == null) {
            return;
        }

        webView.post(() -> startActivityByNameForResult(className, params, requestCode));
    }

    private void openUrl(final String url, final String options) {
        if (webView == null) {
            return;
        }

        // The page's "url" becomes the "uri" extra of RemoteActivity inside openRemotePage.
        webView.post(() -> openRemotePage(url, options));
    }

    private void viewUri(final String uri, final String mime) {
        if (webView == null) {
            return;
        }

        webView.post(() -> openExternalUri(uri, mime));
    }

    private void capture(final String mime, boolean edit, final int quality, final int requestCode) {
        if (webView == null) {
            return;
        }

        // The lambda reorders the arguments: startCapture takes (requestCode, quality, mime,
        // edit), while this method takes (mime, edit, quality, requestCode).
        webView.post(() -> startCapture(requestCode, quality, mime, edit));
    }

    private void pick(final String mime, final boolean multi, final boolean edit, final int quality, final int requestCode) {
        if (webView == null) {
            return;
        }

        // As with capture, the arguments are reordered for startPick's (requestCode, quality,
        // mime, multi, edit) signature.
        webView.post(() -> startPick(requestCode, quality, mime, multi, edit));
    }

    /**
     * This method and the four refresh and load-more methods below only forward to the host
     * through posted notify helpers. Host callbacks therefore run on the view's thread, in the
     * order they were posted.
     */
    private void setFullScreen(boolean enabled) {
        if (webView != null) {
            webView.post(() -> notifySetFullScreen(enabled));
        }
    }

    private void startRefresh() {
        if (webView != null) {
            webView.post(() -> notifyRefreshStarted());
        }
    }

    private void stopRefresh() {
        if (webView != null) {
            webView.post(() -> notifyRefreshStopped());
        }
    }

    private void startLoadMore() {
        if (webView != null) {
            webView.post(() -> notifyLoadMoreStarted());
        }
    }

    private void stopLoadMore() {
        if (webView != null) {
            webView.post(() -> notifyLoadMoreStopped());
        }
    }

    /**
     * Reads the live Configuration from the WebView's context, so the answer follows the current
     * rotation. It returns ORIENTATION_UNDEFINED (0) when there is no view.
     */
    private int getOrientation() {
        Log.d(TAG, "PageManager.getOrientation()");
        if (webView == null) {
            return Configuration.ORIENTATION_UNDEFINED;
        }

        Context context = webView.getContext();
        Configuration configuration = context.getResources().getConfiguration();
        return configuration.orientation;
    }

    private void fireEvent(String name, String data) {
        if (webView != null) {
            webView.post(() -> notifyPageEvent(name, data));
        }
    }

    private void finishActivity() {
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * setResult must come before finish so that the opener receives the code and extras. For
     * example, completed=true with result "ok" sends RESULT_OK and an extra "result"="ok".
     * completed=false sends RESULT_CANCELED, but the result string is still attached.
     */
    private void finishWithResult(boolean completed, String result) {
        if (activity == null) {
            return;
        }

        int resultCode = completed ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        Intent intent = new Intent();
        intent.putExtra("result", result);
        activity.setResult(resultCode, intent);
        activity.finish();
    }

    private void openExternalUri(String uri, String mime) {
        if (activity == null) {
            return;
        }

        // An empty uri, which is also what a missing key gives, ends the call before any parsing
        // or toast.
        if (uri == null || uri.isEmpty()) {
            return;
        }

        Uri u = Uri.parse(uri);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK makes the viewer app start in its own task rather than on top of
        // this activity's stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setDataAndType sets both fields together, because Intent.setData clears any type already
        // set. For example, "application/pdf" is sent as the type, while an empty mime leaves the
        // system to infer it from the URI.
        if (mime != null && !mime.isEmpty()) {
            intent.setDataAndType(u, mime);
        } else {
            intent.setData(u);
        }

        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            // The raw URI string is appended straight after the resource text in the toast.
            showToast(activity, activity.getString(R.string.cannot_open_file) + uri);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    private void startHybridPage(String uri, String params, String options) {
        if (activity == null) {
            return;
        }

        // Builds the same three extras as startHybridPageForResult. The only difference is that
        // this one starts the page without expecting a result.
        Intent intent = new Intent(activity, HybridActivity.class);
        intent.putExtra("uri", uri);
        intent.putExtra("params", params);
        intent.putExtra("options", options);

        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            showToast(activity, "HybridActivity Not Found");
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    private void startHybridPageForResult(String uri, String params, String options, int requestCode) {
        if (activity == null) {
            return;
        }

        Intent intent = new Intent(activity, HybridActivity.class);
        intent.putExtra("uri", uri);
        intent.putExtra("params", params);
        intent.putExtra("options", options);

        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            showToast(activity, "HybridActivity Not Found");
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * setClassName(Context, String) uses the activity's package, so className must be the fully
     * qualified name of an activity in this app's package. Otherwise startActivity throws
     * ActivityNotFoundException, which is shown as a toast.
     */
    private void startActivityByName(final String className, final String params) {
        if (activity == null) {
            return;
        }

        Intent intent = new Intent();
        // use activity as context to open a page
        intent.setClassName(activity, className);
        intent.putExtra("params", params);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            showToast(activity, "Activity not found with className: " + className);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    private void startActivityByNameForResult(final String className, final String params, final int requestCode) {
        if (activity == null) {
            return;
        }

        // The same as startActivityByName, except that the launched activity's result returns to
        // this activity under requestCode.
        Intent intent = new Intent();
        // use activity as context to open a page
        intent.setClassName(activity, className);
        intent.putExtra("params", params);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            showToast(activity, "Activity not found with className: " + className);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * The steps run in a fixed order: permissions, then storage state, then storing the page's
     * request code and quality on the host, then choosing the capture type. If permissions are
     * missing, the request is made and the method returns without capturing. The page has to call
     * capture again once access is granted.
     */
    private void startCapture(final int pageRequestCode, final int quality, String mime, boolean edit) {
        if (activity == null || host == null) {
            return;
        }

        String[] perms = {Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if (!EasyPermissions.hasPermissions(activity, perms)) {
            // EasyPermissions shows the rationale string, and its outcome is reported to the
            // activity under request code 2104.
            EasyPermissions.requestPermissions(activity, activity.getString(R.string.perm_camera_storage_needed),
                    2104, perms);
            return;
        }

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            showToast(activity, activity.getString(R.string.external_storage_unavailable));
            return;
        }

        // The host keeps the page's own request code and quality. The Intent below is started with
        // a separate internal request code.
        host.setRequestCode(pageRequestCode);
        host.setQuality(quality);

        int requestCode;
        Uri uri;
        String action;
        // The mime is matched by substring, and "image" is tested first. "image/jpeg" takes the
        // image branch, "video/mp4" takes the video branch, and "" (missing) shows the
        // unknown-type toast. A mime containing both words takes the image branch.
        if (mime.contains("image")) {
            // The request code is 2002 when edit is true and 2001 otherwise. Video always uses
            // 2003, whatever the value of edit.
            requestCode = edit ? 2002 : 2001;
            uri = CaptureUris.createImageUri(activity, "Camera");
            action = MediaStore.ACTION_IMAGE_CAPTURE;
        } else if (mime.contains("video")) {
            requestCode = 2003;
            uri = CaptureUris.createVideoUri(activity, "Camera");
            action = MediaStore.ACTION_VIDEO_CAPTURE;
        } else {
            showToast(activity, activity.getString(R.string.unknown_media_type));
            return;
        }

        // The output URI is given to the host before the camera starts. The camera app writes into
        // it through EXTRA_OUTPUT, and the grant flags allow it to read and write that URI.
        host.setPendingUri(uri);
        final Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra("android.intent.extra.screenOrientation", true);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            showToast(activity, activity.getString(R.string.app_not_found_camera));
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Unlike startCapture, this method requests no permissions and only checks that external
     * storage is mounted before handing control to MediaPicker.
     */
    private void startPick(final int pageRequestCode, final int quality, String mime, boolean multi, boolean edit) {
        if (activity == null || host == null) {
            return;
        }

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            showToast(activity, activity.getString(R.string.external_storage_unavailable));
            return;
        }

        host.setRequestCode(pageRequestCode);
        host.setQuality(quality);

        boolean isImage;
        int requestCode;
        // Mime matching follows the same substring rule as startCapture: an image mime uses code
        // 2007 and a video mime uses 2008.
        if (mime.contains("image")) {
            isImage = true;
            requestCode = 2007;
        } else if (mime.contains("video")) {
            isImage = false;
            requestCode = 2008;
        } else {
            showToast(activity, activity.getString(R.string.unknown_media_type));
            return;
        }

        // The picker lists either images or videos, never both, because setVideo receives the
        // opposite of isImage. The camera entry is always shown.
        int maxCount = multi ? 9 : 1;
        MediaPickerListener listener = new MediaPickerListener(activity);
        MediaPicker.create()
                .setImage(isImage)
                .setVideo(!isImage)
                .setMaxCount(maxCount)
                .setShowCamera(true)
                .setListener(listener)
                .setEditable(edit)
                .start(activity, requestCode);
    }

    private void notifySetFullScreen(boolean enabled) {
        if (host != null) {
            host.onPageSetFullScreen(enabled);
        }
    }

    private void notifyRefreshStarted() {
        if (host != null) {
            host.startRefresh();
        }
    }

    private void notifyRefreshStopped() {
        if (host != null) {
            host.stopRefresh();
        }
    }

    private void notifyLoadMoreStarted() {
        if (host != null) {
            host.startLoadMore();
        }
    }

    private void notifyLoadMoreStopped() {
        if (host != null) {
            host.stopLoadMore();
        }
    }

    private void notifyPageEvent(String name, String data) {
        if (host != null) {
            host.onPageEvent(name, data);
        }
    }

    /**
     * Null context or message is ignored. Otherwise it shows a short toast centred on the screen.
     */
    private void showToast(final Context context, final String message) {
        if (context == null || message == null) {
            return;
        }

        final Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

}
