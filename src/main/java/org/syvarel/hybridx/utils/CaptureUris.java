/*
 * Both public methods pass their media kind into insert, which builds a timestamped display name,
 * sets the MIME type and places the entry under the chosen public folder, then inserts it through
 * the content resolver. The URI returned is the empty entry the camera writes into, or null when
 * the provider refuses the insert.
 */
package org.syvarel.hybridx.utils;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * New, empty MediaStore entries for the camera to write a capture into, under the given folder of
 * Pictures or Movies. The content URI is what the camera app gets as its output.
 */
public final class CaptureUris {
    private CaptureUris() {}

    public static Uri createImageUri(Context context, String folder) {
        return insert(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "IMG_", ".jpg", "image/jpeg",
                Environment.DIRECTORY_PICTURES, folder);
    }

    public static Uri createVideoUri(Context context, String folder) {
        return insert(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "VID_", ".mp4", "video/mp4",
                Environment.DIRECTORY_MOVIES, folder);
    }

    @SuppressWarnings("deprecation")
    private static Uri insert(Context context, Uri collection, String prefix, String extension, String mimeType,
                              String directory, String folder) {
        // The stamp runs down to milliseconds, so two captures within one second still get
        // different names; Locale.US keeps the digits ASCII whatever the device language.
        String name = prefix + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + extension;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // From API 29 MediaStore places the file from RELATIVE_PATH alone; older versions need the
        // absolute path in DATA, so the folder is created first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + File.separator + folder);
        } else {
            File dir = new File(Environment.getExternalStoragePublicDirectory(directory), folder);
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
        }
        return context.getContentResolver().insert(collection, values);
    }
}
