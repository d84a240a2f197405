package org.syvarel.hybridx.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Turns an image into Base64 text that a page can show.
 */
public final class BitmapEncoder {
    private BitmapEncoder() {}

    /**
     * The bitmap as JPEG in Base64 text without line breaks; an empty string for null.
     */
    public static String encode(Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
