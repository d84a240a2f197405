/*
 * Robolectric tests of the edit option on capture and pick. The camera intent's output is filled
 * with a 640x480 JPEG whose left quarter is black. The crop screen started next is built, then
 * dragged right and confirmed or backed out of, and its result is fed back to the screen that
 * asked. Each test checks the script the page last ran: a 480x480 square on confirm,
 * completed=false on back. The confirming tests poll with await, because their answers come from
 * background work.
 */
package org.syvarel.hybridx;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import java.io.FileOutputStream;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.syvarel.hybridx.views.imagecropper.CropImageActivity;
import org.syvarel.hybridx.views.mediapicker.MediaPickerActivity;

@RunWith(RobolectricTestRunner.class)
public class CropTest {
    /**
     * Installed afresh before each test; write() uses it to find the file behind a content URI.
     */
    private FakeMediaStore store;

    @Before
    public void setUp() {
        // Registers the in-memory provider under the media authority, so the MediaStore URIs that
        // capture inserts resolve to files the test can write.
        store = FakeMediaStore.install();
        // Storage is reported mounted and the three permissions are granted before any page asks
        // for them.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE,
                WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void localPageGetsSquareCrop() throws Exception {
        HybridActivity a = TestPages.open("index.html", "", "{}");
        // requestCode 7 is echoed back to a local page; edit:true makes a crop screen follow the
        // camera.
        TestPages.async(a, "page", "capture", "{\"mime\":\"image\",\"edit\":true,\"requestCode\":7}");
        crop(a, true);
        // The square result comes from background work, so the last script is polled until it
        // mentions a width.
        String js = await(() -> TestPages.lastJs(a));
        assertTrue(js, js.contains("e.completed=true") && js.contains("\"width\":480,\"height\":480"));
    }

    @Test
    public void remotePageGetsSquareCrop() throws Exception {
        // A remote page talks through the HybridX JavaScript interface rather than
        // TestPages.async; its JSON may use bare keys and single quotes.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), RemoteActivity.class).putExtra("uri", "http://127.0.0.1/");
        RemoteActivity a = Robolectric.buildActivity(RemoteActivity.class, i).setup().get();
        ((MediaBridge) shadowOf(TestPages.webView(a)).getJavascriptInterface("HybridX"))
                .postAsyncMessage("capture", "{mime:'image',edit:true,level:1,callback:'cb'}");
        // Runs the posted work, so the camera has been started before crop() looks for it.
        TestPages.idle();
        crop(a, true);
        String js = await(() -> TestPages.lastJs(a));
        // A remote page is answered by calling its named callback with true and the entry array.
        assertTrue(js, js.contains("cb(true,[") && js.contains("\"width\":480,\"height\":480"));
    }

    @Test
    public void cancelledCropAnswersFalse() throws Exception {
        HybridActivity a = TestPages.open("index.html", "", "{}");
        TestPages.async(a, "page", "capture", "{\"mime\":\"image\",\"edit\":true}");
        // After back the test reads the last script at once, without polling, and expects
        // completed=false.
        crop(a, false);
        assertTrue(TestPages.lastJs(a).contains("e.completed=false"));
    }

    @Test
    public void pickedImageWithEditIsCroppedFirst() throws Exception {
        HybridActivity a = TestPages.open("index.html", "", "{}");
        // One image row with a written photo; in the picker grid it sits at position 1, after the
        // camera cell at 0.
        write(a.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues()));
        TestPages.async(a, "page", "pick", "{\"mime\":\"image\",\"edit\":true,\"requestCode\":9}");
        ShadowActivity.IntentForResult p = shadowOf(a).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(MediaPickerActivity.class, p.intent).setup().get();
        ((GridView) picker.findViewById(R.id.media_picker_grid)).performItemClick(null, 1, 1);
        picker.findViewById(R.id.media_picker_confirm).performClick();
        // With edit set, confirming in the picker starts the crop screen from the picker, not from
        // the page, so the crop is played on the picker.
        cropScreen(picker, true);
        // Only after the crop does the picker's own result go back to the page, carrying the
        // cropped image and requestCode 9.
        shadowOf(a).receiveResult(p.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        String js = await(() -> TestPages.lastJs(a));
        assertTrue(js, js.contains("e.requestCode=9;e.completed=true") && js.contains("\"width\":480,\"height\":480"));
    }

    /** Plays the camera writing a 640x480 photo (left quarter black), then the crop screen. */
    private void crop(Activity a, boolean confirm) throws Exception {
        // The next started activity is the camera, whose EXTRA_OUTPUT URI points at a provider
        // row; the photo is written there and RESULT_OK is delivered with null data.
        ShadowActivity host = shadowOf(a);
        ShadowActivity.IntentForResult cam = host.getNextStartedActivityForResult();
        write(cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        host.receiveResult(cam.intent, Activity.RESULT_OK, null);
        // The crop screen has to be the next started activity, with request code 2005, which
        // differs from the page's own requestCode.
        assertEquals(2005, cropScreen(a, confirm));
    }

    private void write(Uri out) throws Exception {
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        // A zero-filled array paints columns 0 to 159, a quarter of 640, with transparent black,
        // which the JPEG keeps as black.
        photo.setPixels(new int[160 * 480], 0, 160, 0, 0, 160, 480);
        try (FileOutputStream os = new FileOutputStream(store.file(out))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, os);
        }
    }

    /** The crop screen that a started for result: the window dragged right and confirmed, or back. */
    private int cropScreen(Activity a, boolean confirm) {
        ShadowActivity host = shadowOf(a);
        ShadowActivity.IntentForResult req = host.getNextStartedActivityForResult();
        CropImageActivity c = Robolectric.buildActivity(CropImageActivity.class, req.intent).setup().get();
        if (confirm) {
            View v = c.findViewById(R.id.crop_image_view);
            // The drag starts at the view's centre and moves 500 px right, so that the window
            // reaches the right edge, as the check below expects.
            float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
            touch(v, MotionEvent.ACTION_DOWN, x, y);
            touch(v, MotionEvent.ACTION_MOVE, x + 500, y);
            touch(v, MotionEvent.ACTION_UP, x + 500, y);
            c.findViewById(R.id.crop_image_confirm).performClick();
        } else {
            c.onBackPressed();
        }
        Intent data = shadowOf(c).getResultIntent();
        // Pixel (2, 240) lies near the left edge of the result. At the right edge, a 480-pixel
        // square in the 640-pixel photo spans columns 160 to 639, all white. OR-ing 0x0F0F0F lifts
        // JPEG noise to pure white: 0xFFF4F7F2 becomes 0xFFFFFFFF, while black becomes 0xFF0F0F0F
        // and fails.
        if (confirm) {
            // dragged to the right edge: the window has left the black quarter
            assertEquals(Color.WHITE, BitmapFactory.decodeFile(data.getData().getPath()).getPixel(2, 240) | 0x0F0F0F);
        }
        // Hands the crop result to the screen that started it, so the capture or picker flow can
        // go on.
        host.receiveResult(req.intent, shadowOf(c).getResultCode(), data);
        return req.requestCode;
    }

    private static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private static String await(Supplier<String> js) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 s. String.valueOf turns a missing script into
        // "null", so contains() cannot throw. The loop gives up silently, and the caller's
        // assertion then reports the script.
        for (int i = 0; i < 200 && !String.valueOf(js.get()).contains("width"); i++) {
            TestPages.idle();
            Thread.sleep(50);
        }
        return js.get();
    }
}
