package org.syvarel.hybridx.views.mediapicker.listener;

import android.app.Activity;

// SKELETON
public class MediaPickerListener {
    public MediaPickerListener(Activity activity) {}
}
