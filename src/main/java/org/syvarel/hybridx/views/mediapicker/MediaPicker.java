package org.syvarel.hybridx.views.mediapicker;

import android.app.Activity;

import org.syvarel.hybridx.views.mediapicker.listener.MediaPickerListener;

// SKELETON
public class MediaPicker {
    public static MediaPicker create() { return new MediaPicker(); }
    public MediaPicker setImage(boolean image) { return this; }
    public MediaPicker setVideo(boolean video) { return this; }
    public MediaPicker setMaxCount(int maxCount) { return this; }
    public MediaPicker setShowCamera(boolean showCamera) { return this; }
    public MediaPicker setListener(MediaPickerListener listener) { return this; }
    public MediaPicker setEditable(boolean editable) { return this; }
    public void start(Activity activity, int requestCode) {}
}
