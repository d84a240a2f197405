/*
 * Processes picked images off the main thread with AsyncTask. onPreExecute shows a progress dialog
 * the user cannot cancel. doInBackground reads each URI's byte size and bitmap, then builds a
 * thumbnail and a preview whose limits depend on quality. Both images are base64-encoded into one
 * JSON entry per URI. onPostExecute closes the dialog and reports the array text. From Android Q
 * the image is read through the ContentResolver and the URI string is kept as its path; older
 * versions resolve a file path. The context and listener are held weakly, so the task does not
 * keep them alive; once either is gone, the work or the report is skipped.
 */
package org.syvarel.hybridx.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.syvarel.hybridx.BridgeListener;
import org.syvarel.hybridx.utils.BitmapEncoder;
import org.syvarel.hybridx.utils.BitmapUtils;
import org.syvarel.hybridx.utils.FileUtils;

/**
 * Turns picked image URIs into a JSON array of {path, width, height, length, thumbnail, preview}.
 * Null URIs are skipped, and the result goes to the listener under requestCode.
 */
public class ImageProcessTask extends AsyncTask<Uri, Integer, String> {
    private final WeakReference<Context> contextRef;
    private final WeakReference<BridgeListener> listenerRef;
    /**
     * A value of 2 or 3 selects the larger preview limits. Any other value uses the smallest.
     */
    private final int quality;
    private final int requestCode;
    private ProgressDialog progressDialog;

    public ImageProcessTask(Context context, BridgeListener listener, int quality, int requestCode) {
        this.contextRef = new WeakReference<>(context);
        this.listenerRef = new WeakReference<>(listener);
        this.quality = quality;
        this.requestCode = requestCode;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Context context = contextRef.get();
        if (context != null) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setTitle("提示");
                progressDialog.setMessage("正在优化媒体文件...");
                progressDialog.setCancelable(false);
            }
            progressDialog.show();
        }
    }

    @Override
    protected String doInBackground(Uri... params) {
        Context context = contextRef.get();
        if (context == null) {
            // A null result makes onPostExecute report failure.
            return null;
        }

        JSONArray uriArray = new JSONArray();
        for (Uri imageUri : params) {
            if (imageUri == null) {
                continue;
            }

            String imagePath;
            long length = 0;
            Bitmap bmp = null;
            // On Q and later the entry's path is the content URI string, and both the size and the
            // bitmap come from the ContentResolver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                imagePath = imageUri.toString();

                InputStream is = null;
                try {
                    is = context.getContentResolver().openInputStream(imageUri);
                    if (is != null) {
                        // available() is only an estimate of readable bytes; the descriptor's
                        // size below replaces it where the size is known.
                        length = is.available();
                    }
                } catch (IOException e) {
                    Log.e("ImageProcessTask", "", e);
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                        Log.e("ImageProcessTask", "", e);
                    }
                }

                ParcelFileDescriptor pfd = null;
                try {
                    // The descriptor is opened read-only. If opening fails, the error is logged,
                    // the size stays at the stream estimate and the bitmap stays null.
                    pfd = context.getContentResolver().openFileDescriptor(imageUri, "r");
                } catch (IOException e) {
                    Log.e("ImageProcessTask", "", e);
                }

                if (pfd != null) {
                    // getStatSize returns -1 when the size is unknown, so only a non-negative
                    // value replaces the estimate.
                    if (pfd.getStatSize() >= 0) {
                        length = pfd.getStatSize();
                    }
                    FileDescriptor fd = pfd.getFileDescriptor();
                    // The bitmap is decoded before the descriptor is closed.
                    bmp = BitmapFactory.decodeFileDescriptor(fd);
                    try {
                        pfd.close();
                    } catch (IOException e) {
                        Log.e("ImageProcessTask", "", e);
                    }
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    imagePath = FileUtils.getPath(context, imageUri);
                } else {
                    imagePath = imageUri.getPath();
                }

                // With a null path, the bitmap stays null and the length stays 0, yet an entry is
                // still added. Its "path" key is absent, because put with null removes the key.
                if (imagePath != null) {
                    bmp = BitmapFactory.decodeFile(imagePath);
                    File file = new File(imagePath);
                    if (file.exists()) {
                        length = file.length();
                    }
                }
            }

            // Width and height stay 0 when decoding fails.
            int width = 0, height = 0;
            if (bmp != null) {
                width = bmp.getWidth();
                height = bmp.getHeight();
            }

            // Preview size limits by quality level
            int maxSize;
            int maxLength;
            // For example, quality 2 gives a 750 size limit and a 200 * 1024 = 204800 byte limit.
            // Quality 1 falls to the else branch, giving 600 and 102400.
            if (quality == 2) {
                maxSize = 750;
                maxLength = 200 * 1024;
            } else if (quality == 3) {
                maxSize = 1000;
                maxLength = 300 * 1024;
            } else {
                maxSize = 600;
                maxLength = 100 * 1024;
            }
            // The thumbnail always uses 300 and 25 * 1024 = 25600, whatever the quality.
            Bitmap thumbnail = BitmapUtils.compress(bmp, 300, 25 * 1024);
            Bitmap smallImage = BitmapUtils.compress(bmp, maxSize, maxLength);

            String thumbnailBase64 = BitmapEncoder.encode(thumbnail);
            String smallImageBase64 = BitmapEncoder.encode(smallImage);

            JSONObject mediaObj;
            try {
                mediaObj = new JSONObject();
                mediaObj.put("path", imagePath);
                mediaObj.put("width", width);
                mediaObj.put("height", height);
                mediaObj.put("length", length);
                mediaObj.put("thumbnail", thumbnailBase64);
                mediaObj.put("preview", smallImageBase64);

                // A JSONException drops only this URI's entry; the loop goes on.
                uriArray.put(mediaObj);
            } catch (JSONException e) {
                Log.e("ImageProcessTask", "", e);
            }

            // All three bitmaps are recycled after encoding, which frees their pixel memory before
            // the next URI is read.
            if (bmp != null) {
                bmp.recycle();
            }
            if (smallImage != null) {
                smallImage.recycle();
            }
            if (thumbnail != null) {
                thumbnail.recycle();
            }
        }

        // Empty input, or input of only null URIs, gives "[]". Because that is non-empty, it is
        // reported as success.
        return uriArray.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        progressDialog.dismiss();
        BridgeListener listener = listenerRef.get();
        if (listener == null) {
            return;
        }

        // The key is always empty, and the value carries the array text on success.
        String key = "", value = "";
        if (result != null && !result.isEmpty()) {
            value = result;
            listener.onPageResult(requestCode, true, key, value);
        } else {
            // Failure is reported only when the result is null or empty, which in practice means
            // the context was gone.
            listener.onPageResult(requestCode, false, key, value);
        }
    }
}
