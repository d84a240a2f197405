/*
 * Processes picked videos off the main thread with AsyncTask. A progress dialog the user cannot
 * cancel stays up while doInBackground works. For each URI it opens a MediaMetadataRetriever,
 * either on a content descriptor from Android Q or on a resolved file path before that. It takes
 * one frame plus the width, height and duration metadata, and reads the byte size. The frame is
 * compressed to a small thumbnail and base64-encoded. Everything is collected into a JSON array
 * that onPostExecute reports to the listener. The context and listener are held weakly, so a
 * released context skips the work and a released listener skips the report.
 */
package org.syvarel.hybridx.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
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
import org.syvarel.hybridx.utils.StringUtils;

/**
 * Turns picked video URIs into a JSON array of {path, width, height, duration, length, thumbnail}.
 * The thumbnail comes from one frame. Null URIs are skipped, and the result goes to the listener
 * under requestCode.
 */
public class VideoProcessTask extends AsyncTask<Uri, Integer, String> {
    private final WeakReference<Context> contextRef;
    private final WeakReference<BridgeListener> listenerRef;
    private final int requestCode;
    private ProgressDialog progressDialog;

    public VideoProcessTask(Context context, BridgeListener listener, int requestCode) {
        this.contextRef = new WeakReference<>(context);
        this.listenerRef = new WeakReference<>(listener);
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
        // A null result makes onPostExecute report failure.
        if (context == null) {
            return null;
        }

        JSONArray uriArray = new JSONArray();
        for (Uri videoUri : params) {
            if (videoUri == null) {
                continue;
            }

            String videoPath;
            long length = 0;
            // Each URI gets its own retriever, which is released once the frame and metadata have
            // been read.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Q and later the entry's path is the content URI string, and the size and data
                // source come from the ContentResolver.
                videoPath = videoUri.toString();

                InputStream is = null;
                try {
                    is = context.getContentResolver().openInputStream(videoUri);
                    if (is != null) {
                        // available() is only an estimate of readable bytes; the descriptor's
                        // size below replaces it where the size is known.
                        length = is.available();
                    }
                } catch (IOException e) {
                    Log.e("VideoProcessTask", "", e);
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                        Log.e("VideoProcessTask", "", e);
                    }
                }

                ParcelFileDescriptor pfd = null;
                try {
                    pfd = context.getContentResolver().openFileDescriptor(videoUri, "r");
                } catch (IOException e) {
                    Log.e("VideoProcessTask", "", e);
                }

                if (pfd != null) {
                    // getStatSize returns -1 when the size is unknown, so only a non-negative
                    // value replaces the stream estimate.
                    if (pfd.getStatSize() >= 0) {
                        length = pfd.getStatSize();
                    }
                    FileDescriptor fd = pfd.getFileDescriptor();
                    // The data source is set while the descriptor is still open; the descriptor is
                    // closed only afterwards.
                    retriever.setDataSource(fd);
                    try {
                        pfd.close();
                    } catch (IOException e) {
                        Log.e("VideoProcessTask", "", e);
                    }
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    videoPath = FileUtils.getPath(context, videoUri);
                } else {
                    videoPath = videoUri.getPath();
                }

                // With a null path no data source is set, the length stays 0, and the entry is
                // still added without a "path" key.
                if (videoPath != null) {
                    retriever.setDataSource(videoPath);
                    File file = new File(videoPath);
                    if (file.exists()) {
                        length = file.length();
                    }
                }
            }

            // The frame may be null. The thumbnail and its recycle below are built on that same
            // value.
            Bitmap bmp = retriever.getFrameAtTime();

            // extractMetadata returns text or null. Each value is parsed only if
            // StringUtils.isNumeric accepts it; otherwise it stays 0.
            String rawWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String rawHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String rawDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            // The retriever is released before parsing, because every value needed from it has
            // already been copied out.
            try { retriever.release(); } catch (IOException e) { Log.e("VideoProcessTask", "", e); }

            int width = 0, height = 0;
            if (StringUtils.isNumeric(rawWidth)) {
                width = Integer.parseInt(rawWidth);
            }
            if (StringUtils.isNumeric(rawHeight)) {
                height = Integer.parseInt(rawHeight);
            }

            int duration = 0;
            if (StringUtils.isNumeric(rawDuration)) {
                // Converts milliseconds to whole seconds with rounding. For example, 2500 gives
                // 2.5, which rounds to 3, and 1499 gives 1.
                duration = Math.round(Integer.parseInt(rawDuration) / 1000.0f);
            }

            // These are the same fixed thumbnail limits the image task uses: 300 and 25 * 1024 =
            // 25600.
            int maxSize = 300;
            int maxLength = 25 * 1024;
            Bitmap thumbnail = BitmapUtils.compress(bmp, maxSize, maxLength);

            String thumbnailBase64 = BitmapEncoder.encode(thumbnail);

            JSONObject mediaObj;
            try {
                mediaObj = new JSONObject();
                mediaObj.put("path", videoPath);
                mediaObj.put("width", width);
                mediaObj.put("height", height);
                mediaObj.put("duration", duration);
                mediaObj.put("length", length);
                mediaObj.put("thumbnail", thumbnailBase64);

                // A JSONException drops only this URI's entry.
                uriArray.put(mediaObj);
            } catch (JSONException e) {
                Log.e("VideoProcessTask", "", e);
            }

            // Both bitmaps are recycled after encoding so that their memory is freed before the
            // next URI.
            if (bmp != null) {
                bmp.recycle();
            }
            if (thumbnail != null) {
                thumbnail.recycle();
            }
        }
        // Empty input gives "[]". Because that is non-empty, onPostExecute reports it as success.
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
            // Failure is reported only when the result is null or empty, which here means the
            // context was gone.
            listener.onPageResult(requestCode, false, key, value);
        }
    }
}
