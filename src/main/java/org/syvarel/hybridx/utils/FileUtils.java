package org.syvarel.hybridx.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File helpers: the page's files, by a name relative to the app's files dir, and the media files
 * that capture and pick work on.
 */
public final class FileUtils {
    private FileUtils() {}

    /**
     * The file's text, or null when it can't be read.
     */
    public static String readFile(Context context, String fileName) {
        try {
            return new String(Files.readAllBytes(file(context, fileName).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean saveFile(Context context, String fileName, String content) {
        return writeFile(context, fileName, content, false);
    }

    public static boolean appendFile(Context context, String fileName, String content) {
        return writeFile(context, fileName, content, true);
    }

    public static boolean removeFile(Context context, String fileName) {
        try {
            return file(context, fileName).delete();
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean writeFile(Context context, String fileName, String content, boolean append) {
        try {
            File file = file(context, fileName);
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                return false;
            }
            try (FileOutputStream out = new FileOutputStream(file, append)) {
                out.write(content.getBytes(StandardCharsets.UTF_8));
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The file by its name under the files dir, resolved the way StorageHandler checks it, so a
     * name such as "notes/../a.txt" works while "notes" does not exist.
     */
    private static File file(Context context, String fileName) throws IOException {
        return new File(context.getFilesDir(), fileName).getCanonicalFile();
    }

    /**
     * Removes what a cancelled capture left: the MediaStore entry of a content URI, or the file of
     * a file URI. Null does nothing.
     */
    public static void deleteFile(Context context, Uri uri) {
        if (uri == null) {
            return;
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            context.getContentResolver().delete(uri, null, null);
        } else if (uri.getPath() != null) {
            new File(uri.getPath()).delete();
        }
    }

    /**
     * The file path behind a file URI, or the MediaStore data column of a content URI; null when
     * there is none.
     */
    @SuppressWarnings("deprecation")
    public static String getPath(Context context, Uri uri) {
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return null;
    }
}
