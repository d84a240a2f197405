package org.syvarel.hybridx.utils;

import android.content.Context;
import android.net.Uri;

// SKELETON
public final class CaptureUris {
    private CaptureUris() {}

    public static Uri createImageUri(Context context, String folder) {
        return null;
    }

    public static Uri createVideoUri(Context context, String folder) {
        return null;
    }
}
