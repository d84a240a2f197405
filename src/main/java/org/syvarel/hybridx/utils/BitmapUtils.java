package org.syvarel.hybridx.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Scales images down for the page's thumbnails and previews.
 */
public final class BitmapUtils {
    private BitmapUtils() {}

    /**
     * A copy whose longer side is at most maxSize pixels and whose JPEG encoding fits in maxLength
     * bytes; the image is scaled down further until it fits. Null gives null.
     */
    public static Bitmap compress(Bitmap bitmap, int maxSize, int maxLength) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scale = Math.min(1f, (float) maxSize / Math.max(width, height));
        Bitmap result = bitmap;
        while (true) {
            int w = Math.max(1, Math.round(width * scale));
            int h = Math.max(1, Math.round(height * scale));
            result = Bitmap.createScaledBitmap(bitmap, w, h, true);
            if (encodedLength(result) <= maxLength || (w == 1 && h == 1)) {
                return result;
            }
            scale *= 0.8f;
        }
    }

    private static int encodedLength(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.size();
    }
}
