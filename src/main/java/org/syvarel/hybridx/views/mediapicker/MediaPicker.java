package org.syvarel.hybridx.views.mediapicker;

import android.app.Activity;
import android.content.Intent;

import org.syvarel.hybridx.views.mediapicker.listener.MediaPickerListener;

/**
 * Opens the picker screen (MediaPickerActivity) over the device's images or videos. The calling
 * activity gets RESULT_OK with the ArrayList&lt;Uri&gt; extra "selected-media-uris", or
 * RESULT_CANCELED, under the request code given to start().
 */
public class MediaPicker {
    static final String EXTRA_VIDEO = "video";
    static final String EXTRA_MAX_COUNT = "max-count";
    static final String EXTRA_SHOW_CAMERA = "show-camera";
    static final String EXTRA_EDITABLE = "editable";
    static final String EXTRA_SELECTED_URIS = "selected-media-uris";

    private boolean image;
    private boolean video;
    private int maxCount = 1;
    private boolean showCamera;
    private boolean editable;
    private MediaPickerListener listener;

    public static MediaPicker create() {
        return new MediaPicker();
    }

    public MediaPicker setImage(boolean image) {
        this.image = image;
        return this;
    }

    public MediaPicker setVideo(boolean video) {
        this.video = video;
        return this;
    }

    public MediaPicker setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    public MediaPicker setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
        return this;
    }

    public MediaPicker setListener(MediaPickerListener listener) {
        this.listener = listener;
        return this;
    }

    public MediaPicker setEditable(boolean editable) {
        this.editable = editable;
        return this;
    }

    /**
     * Shows videos when only videos are asked for, images otherwise.
     */
    public void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, MediaPickerActivity.class);
        intent.putExtra(EXTRA_VIDEO, video && !image);
        intent.putExtra(EXTRA_MAX_COUNT, maxCount);
        intent.putExtra(EXTRA_SHOW_CAMERA, showCamera);
        intent.putExtra(EXTRA_EDITABLE, editable);
        listener.startPicker(intent, requestCode);
    }
}
