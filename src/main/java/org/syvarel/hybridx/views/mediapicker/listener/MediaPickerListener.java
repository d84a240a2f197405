package org.syvarel.hybridx.views.mediapicker.listener;

import android.app.Activity;
import android.content.Intent;

/**
 * The calling activity's end of a pick: it opens the picker screen from that activity for result,
 * so the choice comes back to the activity's onActivityResult under the request code.
 */
public class MediaPickerListener {
    private final Activity activity;

    public MediaPickerListener(Activity activity) {
        this.activity = activity;
    }

    public void startPicker(Intent pickerIntent, int requestCode) {
        activity.startActivityForResult(pickerIntent, requestCode);
    }
}
