/*
 * Lets a page pick media, capture photos or video with the camera, and upload files, then reports
 * each outcome to a JS callback the page names. Script calls postAsyncMessage. asyncHandle stores
 * the callback names from the params and posts the launch onto the WebView's thread. Each launcher
 * checks the activity and external storage, hands the quality to the listener, and starts an
 * activity or UploadTask with a request code. The result comes back through onPageResult with that
 * same code; it calls the stored callback, then sets it to undefined in the page so it runs once.
 * Because the callback names are shared fields, a new request made before an earlier result
 * replaces the name that result will call.
 */
package org.syvarel.hybridx;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.syvarel.hybridx.handler.DialogHandler;
import org.syvarel.hybridx.handler.NativeHandler;
import org.syvarel.hybridx.task.UploadTask;
import org.syvarel.hybridx.utils.CaptureUris;
import org.syvarel.hybridx.views.mediapicker.MediaPicker;
import org.syvarel.hybridx.views.mediapicker.listener.MediaPickerListener;

import pub.devrel.easypermissions.EasyPermissions;

public class MediaBridge implements BridgeListener {

    /**
     * Implemented by the owner. setQuality is called before each pick or capture launch.
     * onOutputUriReady gets the camera output Uri before the camera starts, so the owner knows
     * where the file will appear.
     */
    public interface CaptureListener {
        void setQuality(int quality);

        void onOutputUriReady(Uri outputUri);
    }

    private static final String TAG = "MediaBridge";

    private Activity activity;
    private WebView webView;
    private CaptureListener listener;
    /**
     * Global JS function name for the result; each pick, capture and upload call overwrites it. It
     * is inserted into scripts as a bare identifier.
     */
    private String callbackName;
    /**
     * Set only by upload. The page's copy is cleared together with callbackName when the upload
     * result arrives.
     */
    private String progressCallbackName;

    public MediaBridge(RemoteActivity ctx, WebView webView, CaptureListener listener) {
        activity = ctx;
        this.webView = webView;
        this.listener = listener;
    }

    /**
     * After this, posted launches return early on their activity check, and result and progress
     * calls do nothing.
     */
    public void destroy() {
        activity = null;
        webView = null;
        listener = null;
        callbackName = null;
        progressCallbackName = null;
    }

    /**
     * Pick and capture results pass data unquoted, so it must already be a JS expression such as a
     * JSON array. For example, callbackName cb, completed true and data ["a.jpg"] give
     * cb(true,["a.jpg"]);cb=undefined; which also clears the page's reference. Upload data is
     * escaped and quoted as a string instead.
     */
    @Override
    public void onPageResult(int requestCode, boolean completed, String action, String data) {
        if(webView == null) { return; }

        String script = null;
        if (2007 == requestCode || 2008 == requestCode ||
                2001 == requestCode || 2003 == requestCode ||
                2005 == requestCode || 2006 == requestCode) {
            // pick or capture
            script = String.format(Locale.US,
                    "javascript:(function(){if(typeof %s ==='function'){%s(%s,%s);%s=undefined;}})();",
                    callbackName, callbackName, (completed ? "true" : "false"), data, callbackName);
        } else if (2010 == requestCode) {
            // upload
            script = String.format(Locale.US,
                    "javascript:(function(){if(typeof %s ==='function'){%s(%s,'%s');%s=undefined;%s=undefined;}})();",
                    callbackName, callbackName,
                    (completed ? "true" : "false"), DialogHandler.escapeJsString(data), callbackName,
                    progressCallbackName);
        }

        // Any other request code leaves script null, so nothing is sent to the page.
        if(script != null) {
            webView.evaluateJavascript(script, null);
        }
    }

    /**
     * UploadTask receives this bridge as its listener. The progress callback is never cleared
     * here, so it can fire many times, e.g. with 512 and 2048 bytes, until the upload result
     * clears it.
     */
    @Override
    public void onUploadProgress(long loaded, long total) {
        if(webView == null) { return; }

        String script = String.format(Locale.US,
                "javascript:(function(){if(typeof %s ==='function'){%s(%d,%d);}})();",
                progressCallbackName, progressCallbackName, loaded, total);
        webView.evaluateJavascript(script, null);
    }

    /**
     * All calls belong to one media module, so only method and params are taken. A parse failure
     * leaves params null, and every asyncHandle branch then does nothing.
     */
    @JavascriptInterface
    public void postAsyncMessage(String method, String params) {
        if(method == null || method.isEmpty())
            return;

        JSONObject p = null;
        if(params != null && !params.isEmpty()) {
            try {
                p = new JSONObject(params);
            } catch (JSONException exp) {
                Log.e(TAG, "postAsyncMessage() parse params error: " + exp.getMessage());
            }
        }

        asyncHandle(method, p);
    }

    /**
     * syncHandle returns null for every method, so script always gets null back.
     */
    @JavascriptInterface
    public String postSyncMessage(String method, String params) {
        if(method == null || method.isEmpty())
            return null;

        JSONObject p = null;
        if(params != null && !params.isEmpty()) {
            try {
                p = new JSONObject(params);
            } catch (JSONException exp) {
                Log.e(TAG, "postSyncMessage() parse params error: " + exp.getMessage());
            }
        }

        return syncHandle(method, p);
    }

    private void asyncHandle(String method, JSONObject params) {
        Log.d(TAG, "asyncHandle() method=" + method);

        // optString returns "" when "mime" is missing. The launchers then match neither image nor
        // video and show the unknown-media-type toast. A missing "level" gives quality 0.
        if ("pick".equals(method)) {
            if(params == null) { return; }
            String mime = params.optString("mime"); // image/video
            boolean canEdit = params.optBoolean("edit");
            boolean multiChoice = params.optBoolean("multi");
            int quality = params.optInt("level");
            // Stored before the launch so that onPageResult can find it when the picker returns.
            callbackName = NativeHandler.optCallback(params, "callback");
            openPicker(mime, multiChoice, canEdit, quality);
        } else if ("capture".equals(method)) {
            if(params == null) { return; }
            String mime = params.optString("mime"); // image/video
            boolean crop = params.optBoolean("edit");
            int quality = params.optInt("level");
            callbackName = NativeHandler.optCallback(params, "callback");
            openCamera(mime, crop, quality);
        } else if ("upload".equals(method)) {
            if(params == null) { return; }
            JSONObject uploadParams = params.optJSONObject("params");
            callbackName = NativeHandler.optCallback(params, "callback");
            progressCallbackName = NativeHandler.optCallback(params, "progress");
            scheduleUpload(uploadParams);
        }
    }

    private String syncHandle(String method, JSONObject params) {
        return null;
    }

    /**
     * View.post moves the work from the JavaScript binder thread onto the UI thread, where
     * activities are started and toasts are shown. These checks guard only the post itself, so the
     * posted methods check activity again.
     */
    private void scheduleUpload(JSONObject params) {
        if(webView != null && activity != null) {
            webView.post(() -> uploadFiles(params));
        }
    }

    private void openPicker(String mime, boolean multiChoice, boolean canEdit, int quality) {
        if(webView != null && activity != null) {
            webView.post(() -> launchPicker(quality, mime, multiChoice, canEdit));
        }
    }

    private void openCamera(String mime, boolean canEdit, int quality) {
        if(webView != null && activity != null) {
            webView.post(() -> launchCamera(quality, mime, canEdit));
        }
    }

    private void launchCamera(int quality, String mime, boolean canEdit) {
        // destroy() may have run since the call was posted.
        if (activity == null) {
            return;
        }
        // If any of the three permissions is missing, the user is asked and the method returns
        // without launching. The page's callback does not fire, and script has to call capture
        // again after the permission is granted.
        boolean permissionGranted = EasyPermissions.hasPermissions(activity,
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!permissionGranted) {
            EasyPermissions.requestPermissions(activity, activity.getString(R.string.perm_camera_storage_needed), 2104,
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return;
        }

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            showToast(activity, activity.getString(R.string.external_storage_unavailable));
            return;
        }

        listener.setQuality(quality);

        // For images the edit flag chooses 2002 over 2001. Video always uses 2003 and ignores the
        // flag.
        int requestCode;
        if (mime.contains("image")) {
            // is image
            if (canEdit) {
                requestCode = 2002;
            } else {
                requestCode = 2001;
            }

            // The Uri is allocated and reported before the launch, because the camera app writes
            // to the EXTRA_OUTPUT location rather than returning the file.
            Uri outputUri = CaptureUris.createImageUri(activity, "Camera");

            // notify for uri allocation
            if (listener != null) {
                listener.onOutputUriReady(outputUri);
            }

            // open camera
            Intent intent = new Intent();
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            intent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, true);
            // These grants let the camera app write to the Uri this bridge created.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // A missing camera app shows a toast, and any other failure is only logged. In both
            // cases no result reaches the page.
            try {
                activity.startActivityForResult(intent, requestCode);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, Log.getStackTraceString(e));
                showToast(activity, activity.getString(R.string.app_not_found_camera));
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else if (mime.contains("video")) {
            // is video
            requestCode = 2003;

            Uri outputUri = CaptureUris.createVideoUri(activity, "Camera");

            // notify for uri allocation
            if (listener != null) {
                listener.onOutputUriReady(outputUri);
            }

            // open camera
            Intent intent = new Intent();
            intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            intent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, true);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            try {
                activity.startActivityForResult(intent, requestCode);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, Log.getStackTraceString(e));
                showToast(activity, activity.getString(R.string.app_not_found_camera));
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            // unknown
            showToast(activity, activity.getString(R.string.unknown_media_type));
        }
    }

    /**
     * The mime choice sets the request code: "image" gives 2007 and an image-only picker, "video"
     * gives 2008 and a video-only picker. The multi flag raises the selection limit from 1 to 9.
     */
    private void launchPicker(int quality, String mime, boolean multiChoice, boolean canEdit) {
        if (activity == null) {
            return;
        }
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            showToast(activity, activity.getString(R.string.external_storage_unavailable));
            return;
        }

        listener.setQuality(quality);

        int requestCode;
        boolean pickImage = false;
        if (mime.contains("image")) {
            // is image
            requestCode = 2007;
            pickImage = true;
        } else if (mime.contains("video")) {
            // is video
            requestCode = 2008;
            pickImage = false;
        } else {
            // unknown
            showToast(activity, activity.getString(R.string.unknown_media_type));
            return;
        }

        MediaPicker.create()
                .setImage(pickImage) // show pick image
                .setVideo(!pickImage) // show pick video
                .setMaxCount(multiChoice ? 9 : 1) // max count
                .setShowCamera(true) // show camera option
                .setListener(new MediaPickerListener(activity))
                .setEditable(canEdit) // allow editing
                .start(activity, requestCode);
    }

    /**
     * The task gets this bridge as its listener and request code 2010. Its progress arrives
     * through onUploadProgress, and its result through the upload branch of onPageResult.
     */
    private void uploadFiles(JSONObject params) {
        if (activity == null) {
            return;
        }
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            showToast(activity, activity.getString(R.string.external_storage_unavailable));
            return;
        }

        new UploadTask(activity, this, 2010).execute(params);
    }

    /**
     * A short toast centred on screen, used for every user-facing error in this class.
     */
    private void showToast(Context ctx, String text) {
        Toast toast = Toast.makeText(ctx, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
