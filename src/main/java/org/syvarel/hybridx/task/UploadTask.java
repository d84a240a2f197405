package org.syvarel.hybridx.task;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.syvarel.hybridx.BridgeListener;

/**
 * Sends the files named by a page's upload params ({url, files, fields}) to url as one
 * multipart/form-data POST: each entry of files (a content URI, a file URI or a plain path) as a
 * part named "file", each key of fields as a form field. Bytes sent against the body's total go to
 * the listener while it sends; at the end the listener gets the server's response body under
 * requestCode, or false when a file can't be read, the server refuses or can't be reached.
 */
public class UploadTask extends AsyncTask<JSONObject, Long, String> {
    private static final String TAG = "UploadTask";
    private static final String CRLF = "\r\n";

    /**
     * Weak references keep a pending task from holding the Activity or listener alive. If the
     * context is gone when work starts, the result is null and the listener gets false.
     */
    private final WeakReference<Context> contextRef;
    private final WeakReference<BridgeListener> listenerRef;
    private final int requestCode;

    public UploadTask(Context context, BridgeListener listener, int requestCode) {
        this.contextRef = new WeakReference<>(context);
        this.listenerRef = new WeakReference<>(listener);
        this.requestCode = requestCode;
    }

    @Override
    protected String doInBackground(JSONObject... params) {
        Context context = contextRef.get();
        if (context == null || params.length == 0 || params[0] == null) {
            return null;
        }
        JSONObject p = params[0];
        String boundary = "----HybridX" + UUID.randomUUID().toString().replace("-", "");
        ContentResolver resolver = context.getContentResolver();

        List<ParcelFileDescriptor> files = new ArrayList<>();
        HttpURLConnection conn = null;
        try {
            // Form fields first, then each file's part head; the whole body length is known before
            // sending, so the request streams with a fixed length and progress counts real bytes.
            ByteArrayOutputStream fields = new ByteArrayOutputStream();
            JSONObject fieldObj = p.optJSONObject("fields");
            if (fieldObj != null) {
                for (Iterator<String> it = fieldObj.keys(); it.hasNext(); ) {
                    String key = it.next();
                    fields.write(utf8("--" + boundary + CRLF
                            + "Content-Disposition: form-data; name=\"" + key + "\"" + CRLF + CRLF
                            + fieldObj.optString(key) + CRLF));
                }
            }

            JSONArray fileArray = p.optJSONArray("files");
            List<byte[]> heads = new ArrayList<>();
            long total = fields.size();
            for (int i = 0; fileArray != null && i < fileArray.length(); i++) {
                String path = fileArray.optString(i);
                Uri uri = path.startsWith("/") ? Uri.fromFile(new File(path)) : Uri.parse(path);
                ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r");
                if (pfd == null) {
                    throw new IOException("can't open " + path);
                }
                files.add(pfd);
                byte[] head = utf8("--" + boundary + CRLF
                        + "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName(resolver, uri) + "\"" + CRLF
                        + "Content-Type: application/octet-stream" + CRLF + CRLF);
                heads.add(head);
                total += head.length + pfd.getStatSize() + CRLF.length();
            }
            byte[] tail = utf8("--" + boundary + "--" + CRLF);
            total += tail.length;

            conn = (HttpURLConnection) new URL(p.optString("url")).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(total);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            long sent = 0, reported = 0;
            try (OutputStream out = conn.getOutputStream()) {
                out.write(fields.toByteArray());
                sent += fields.size();
                byte[] buffer = new byte[8192];
                for (int i = 0; i < files.size(); i++) {
                    out.write(heads.get(i));
                    sent += heads.get(i).length;
                    InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(files.get(i));
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        sent += n;
                        // At most about a hundred reports, so a large file doesn't flood the page.
                        if ((sent - reported) * 100 >= total) {
                            publishProgress(sent, total);
                            reported = sent;
                        }
                    }
                    out.write(utf8(CRLF));
                    sent += CRLF.length();
                }
                out.write(tail);
                sent += tail.length;
            }
            publishProgress(sent, total);

            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                Log.e(TAG, "upload refused: HTTP " + code);
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
            return null;
        } finally {
            for (ParcelFileDescriptor pfd : files) {
                try { pfd.close(); } catch (IOException e) { Log.e(TAG, "", e); }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** The display name of a content URI, else the last segment of the URI's path. */
    private static String fileName(ContentResolver resolver, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    return cursor.getString(0);
                }
            }
        }
        return uri.getLastPathSegment();
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        BridgeListener listener = listenerRef.get();
        if (listener != null) {
            listener.onUploadProgress(values[0], values[1]);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        BridgeListener listener = listenerRef.get();
        if (listener == null) {
            return;
        }

        // key is always empty; a null result (lost context, unreadable file, refused request or
        // no server) reports false with empty data.
        if (result != null) {
            listener.onPageResult(requestCode, true, "", result);
        } else {
            listener.onPageResult(requestCode, false, "", "");
        }
    }
}
