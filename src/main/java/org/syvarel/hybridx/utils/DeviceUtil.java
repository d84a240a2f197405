package org.syvarel.hybridx.utils;

import android.content.Context;
import android.provider.Settings;

/**
 * Facts about the device that the page's device module reads.
 */
public final class DeviceUtil {
    private DeviceUtil() {}

    /**
     * The device's Android ID.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
