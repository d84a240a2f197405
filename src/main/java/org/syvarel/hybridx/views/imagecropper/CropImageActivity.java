package org.syvarel.hybridx.views.imagecropper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.syvarel.hybridx.R;

/**
 * The crop screen that CropImage opens: the image of the intent's URI under a CropImageView. The
 * confirm button writes the part under the window as JPEG to the cache dir and returns RESULT_OK
 * with that file's URI as data; back, or an image that can't be read, gives RESULT_CANCELED.
 */
public class CropImageActivity extends AppCompatActivity {
    private static final String TAG = "CropImageActivity";

    private CropImageView cropImageView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_image_activity);
        cropImageView = findViewById(R.id.crop_image_view);

        Intent intent = getIntent();
        Bitmap bitmap = null;
        try (InputStream in = getContentResolver().openInputStream(intent.getData())) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e(TAG, "", e);
        }
        if (bitmap == null) {
            finish();
            return;
        }
        cropImageView.setImage(bitmap, intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 1),
                intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 1),
                intent.getBooleanExtra(CropImage.EXTRA_GUIDELINES, false));
        findViewById(R.id.crop_image_confirm).setOnClickListener(v -> saveCroppedImage());
    }

    private void saveCroppedImage() {
        File file = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            cropImageView.getCroppedImage().compress(Bitmap.CompressFormat.JPEG, 90, out);
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        } catch (IOException e) {
            Log.e(TAG, "", e);
        }
        finish();
    }
}
