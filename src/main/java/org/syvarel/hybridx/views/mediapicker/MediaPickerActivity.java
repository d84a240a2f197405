/*
 * Reads its options from MediaPicker's intent extras, obtains storage and, if needed, camera
 * permission, then fills parallel uris and names lists from MediaStore for the grid adapter. A tap
 * either toggles a URI in selected within maxCount or, on the camera cell, starts a capture. Both
 * the confirm button and a successful capture go through finishWith(), which either sends a single
 * image through CropImage under REQUEST_CROP or calls deliver() to return the list and close.
 */
package org.syvarel.hybridx.views.mediapicker;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.syvarel.hybridx.R;
import org.syvarel.hybridx.utils.CaptureUris;
import org.syvarel.hybridx.utils.FileUtils;
import org.syvarel.hybridx.views.imagecropper.CropImage;
import org.syvarel.hybridx.views.imagecropper.CropImageView;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * The picker screen that MediaPicker opens: a grid of the device's images or videos (MediaStore),
 * with a camera cell first when asked. The user checks up to maxCount items and confirms; the
 * chosen URIs go back with RESULT_OK (a single image goes through CropImage first when editable).
 * Back gives RESULT_CANCELED.
 */
public class MediaPickerActivity extends AppCompatActivity
        implements AdapterView.OnItemClickListener, EasyPermissions.PermissionCallbacks {
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_CROP = 2;
    private static final int REQUEST_PERMISSIONS = 3;

    private boolean video;
    private int maxCount;
    private boolean showCamera;
    private boolean editable;
    private String[] permissions;
    /**
     * uris and names are parallel lists: entry i of each comes from the same MediaStore row.
     */
    private final List<Uri> uris = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    /**
     * Checked URIs in tap order; when maxCount is at least 1, it never holds more than maxCount.
     */
    private final ArrayList<Uri> selected = new ArrayList<>();
    private Uri captureUri;
    private BaseAdapter adapter;
    private Button confirmButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_picker_activity);
        Intent intent = getIntent();
        video = intent.getBooleanExtra(MediaPicker.EXTRA_VIDEO, false);
        maxCount = intent.getIntExtra(MediaPicker.EXTRA_MAX_COUNT, 1);
        showCamera = intent.getBooleanExtra(MediaPicker.EXTRA_SHOW_CAMERA, false);
        editable = intent.getBooleanExtra(MediaPicker.EXTRA_EDITABLE, false);
        setTitle(video ? R.string.media_picker_title_video : R.string.media_picker_title_image);

        adapter = new MediaAdapter();
        GridView grid = findViewById(R.id.media_picker_grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);
        confirmButton = findViewById(R.id.media_picker_confirm);
        // Passes a copy, so later changes to selected can't alter the delivered list.
        confirmButton.setOnClickListener(v -> finishWith(new ArrayList<>(selected)));
        updateConfirm();

        // A camera capture writes a new media entry, so the camera cell needs camera and write
        // permission on top of read.
        permissions = showCamera
                ? new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}
                : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, permissions)) {
            loadMedia();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.perm_camera_storage_needed),
                    REQUEST_PERMISSIONS, permissions);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Checks the whole set again, so the grid loads only once every permission in the array is
        // held, not just those in this callback.
        if (EasyPermissions.hasPermissions(this, permissions)) {
            loadMedia();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Finishing without setResult gives the caller RESULT_CANCELED.
        finish();
    }

    private void loadMedia() {
        Uri collection = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Only the id and display name are read, newest additions first; indexes 0 and 1 below
        // follow this projection order.
        try (Cursor cursor = getContentResolver().query(collection,
                new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME},
                null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            // A null cursor leaves both lists empty, so the grid shows only the camera cell, if
            // there is one.
            while (cursor != null && cursor.moveToNext()) {
                uris.add(ContentUris.withAppendedId(collection, cursor.getLong(0)));
                names.add(cursor.getString(1));
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With the camera cell shown, grid position 0 maps to index -1, the camera, and position 3
        // maps to uris[2].
        int index = showCamera ? position - 1 : position;
        if (index < 0) {
            openCamera();
            return;
        }
        Uri uri = uris.get(index);
        // remove() returning true means the item was already checked, so this tap unchecks it.
        if (!selected.remove(uri)) {
            // When the selection is full, a multi-pick refuses the tap with a message; with
            // maxCount 1 or less the new item replaces the old one, e.g. tapping B while A is
            // checked leaves only B.
            if (selected.size() >= maxCount) {
                if (maxCount > 1) {
                    Toast.makeText(this, getString(R.string.media_picker_max_count, maxCount), Toast.LENGTH_SHORT).show();
                    return;
                }
                selected.clear();
            }
            selected.add(uri);
        }
        adapter.notifyDataSetChanged();
        updateConfirm();
    }

    private void updateConfirm() {
        confirmButton.setText(getString(R.string.media_picker_confirm, selected.size(), maxCount));
        // Disabled when nothing is checked, so the confirm button never returns an empty list.
        confirmButton.setEnabled(!selected.isEmpty());
    }

    private void openCamera() {
        // The output entry is created before the camera starts and kept in a field so
        // onActivityResult knows which item the capture wrote.
        captureUri = video ? CaptureUris.createVideoUri(this, "Camera") : CaptureUris.createImageUri(this, "Camera");
        Intent intent = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (ActivityNotFoundException e) {
            // With no camera app to handle the intent, the prepared entry is removed again.
            FileUtils.deleteFile(this, captureUri);
            Toast.makeText(this, R.string.app_not_found_camera, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAMERA) {
            if (resultCode == RESULT_OK) {
                // A successful capture ignores the grid selection and returns just the new item,
                // through the crop step when that applies.
                ArrayList<Uri> captured = new ArrayList<>();
                captured.add(captureUri);
                finishWith(captured);
            } else {
                // a cancelled capture leaves no empty entry behind
                FileUtils.deleteFile(this, captureUri);
            }
        } else if (requestCode == REQUEST_CROP && resultCode == RESULT_OK) {
            // Only an OK crop returns a result; otherwise the picker stays open with its selection
            // unchanged.
            ArrayList<Uri> cropped = new ArrayList<>();
            cropped.add(CropImage.getActivityResult(data).getUri());
            deliver(cropped);
        }
    }

    private void finishWith(ArrayList<Uri> chosen) {
        // Cropping applies only to exactly one image when editable; videos and multiple picks are
        // returned as chosen.
        if (editable && !video && chosen.size() == 1) {
            // Requests guidelines, a rectangle shape and a 400:400, that is 1:1, aspect ratio; the
            // result comes back under REQUEST_CROP.
            CropImage.activity(chosen.get(0)).setGuidelines(CropImageView.Guidelines.ON)
                    .setCropShape(CropImageView.CropShape.RECTANGLE).setAspectRatio(400, 400).start(this, REQUEST_CROP);
        } else {
            deliver(chosen);
        }
    }

    private void deliver(ArrayList<Uri> chosen) {
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(MediaPicker.EXTRA_SELECTED_URIS, chosen));
        finish();
    }

    private class MediaAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return uris.size() + (showCamera ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled cell when the grid supplies one, otherwise inflates a new one.
            TextView cell = (TextView) (convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.media_picker_item, parent, false));
            // Same position shift as onItemClick, so position 0 is the camera cell when it is
            // shown.
            int index = showCamera ? position - 1 : position;
            int color;
            if (index < 0) {
                cell.setText(video ? R.string.media_picker_camera_video : R.string.media_picker_camera_image);
                color = R.color.media_picker_camera;
            } else {
                cell.setText(names.get(index));
                color = selected.contains(uris.get(index)) ? R.color.media_picker_checked : R.color.media_picker_unchecked;
            }
            cell.setBackgroundColor(ContextCompat.getColor(cell.getContext(), color));
            // Dark text only on unchecked cells; checked cells and the camera cell get light text.
            cell.setTextColor(ContextCompat.getColor(cell.getContext(),
                    color == R.color.media_picker_unchecked ? R.color.media_picker_text_dark : R.color.media_picker_text_light));
            return cell;
        }
    }
}
