/*
 * Robolectric tests of media capture and picking from two kinds of page. A local page
 * (HybridActivity) is answered through e.requestCode and e.completed, a remote page
 * (RemoteActivity) through a named callback. Each flow is played by hand: the camera or picker
 * intent the page starts is read from its shadow, the file behind the EXTRA_OUTPUT URI is written
 * into FakeMediaStore, and the result is fed back with receiveResult. Entries are then parsed from
 * the page's last script and checked for path, size, length, thumbnail and preview. The field
 * started carries the picker's request from picker() to answer(), so those two must run in that
 * order.
 */
package org.syvarel.hybridx;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.Button;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.syvarel.hybridx.views.mediapicker.MediaPickerActivity;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final Uri VIDEOS = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    /**
     * Named separately so one test can deny it again after setUp.
     */
    private static final String READ = "android.permission.READ_EXTERNAL_STORAGE";
    private FakeMediaStore store;
    private IntentForResult started;

    @Before
    public void setUp() {
        // A fresh provider for each test, so ids start at 1 and counts at 0.
        store = FakeMediaStore.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA", READ,
                "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    @Test
    public void localAndRemotePagesCaptureAnImage() throws Exception {
        HybridActivity page = page();
        // The page's JSON uses bare keys and single quotes; requestCode 7 comes back in the
        // answer.
        TestPages.async(page, "page", "capture", "{mime:'image/jpeg',requestCode:7}");
        Intent camera = shadowOf(page).getNextStartedActivityForResult().intent;
        // A provider row already exists when the camera starts; its URI is where the camera would
        // write.
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        image(out, 800, 600);
        // The result intent is null, so the entry can only be built from the output URI.
        shadowOf(page).receiveResult(camera, RESULT_OK, null);
        String js = await(page, "native-page-result");
        assertTrue(js.contains("e.requestCode=7;e.completed=true"));
        // 800x600 gives a 300-pixel thumbnail and a 600-pixel preview on the longer side; the
        // 40x30 photo below keeps 40 for both, since neither is enlarged.
        assertImage(entries(js).getJSONObject(0), out, 800, 600);
        RemoteActivity remote = remote();
        post(remote, "capture", "{mime:'image',callback:'cb'}");
        camera = shadowOf(remote).getNextStartedActivityForResult().intent;
        out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        image(out, 40, 30);
        shadowOf(remote).receiveResult(camera, RESULT_OK, null);
        assertImage(entries(await(remote, "cb(true")).getJSONObject(0), out, 40, 30);
    }

    @Test
    public void localAndRemotePagesPickTwoImagesOnThePickerScreen() throws Exception {
        // Two images of different sizes, so each entry can be told apart by width and height.
        Uri first = insert(IMAGES, 1);
        Uri second = insert(IMAGES, 2);
        image(first, 40, 30);
        image(second, 20, 50);
        HybridActivity page = page();
        TestPages.async(page, "page", "pick", "{mime:'image',multi:true,requestCode:8}");
        // camera cell first, then the newest entry
        pick(page, 1, 2);
        // Entries follow the click order: position 1 (second, 20x50), then position 2 (first,
        // 40x30).
        JSONArray entries = entries(await(page, "native-page-result"));
        assertEquals(2, entries.length());
        assertImage(entries.getJSONObject(0), second, 20, 50);
        assertImage(entries.getJSONObject(1), first, 40, 30);
        RemoteActivity remote = remote();
        post(remote, "pick", "{mime:'image',multi:true,callback:'cb'}");
        // Reversed clicks give the reversed entry order.
        pick(remote, 2, 1);
        entries = entries(await(remote, "cb(true"));
        assertImage(entries.getJSONObject(0), first, 40, 30);
        assertImage(entries.getJSONObject(1), second, 20, 50);
        // After both picks no descriptor in this process still points at a media- file, so every
        // file the picker and the bridge opened has been closed.
        assertEquals(0, openMediaFiles());
    }

    @Test
    public void remotePageClosedDuringUploadIgnoresItsProgress() {
        // The controller is kept, so the screen can be driven through pause, stop and destroy.
        ActivityController<RemoteActivity> screen = Robolectric.buildActivity(RemoteActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RemoteActivity.class).putExtra("uri", "http://127.0.0.1/")).setup();
        // The bridge is fetched while the screen is alive, then used after it is gone.
        MediaBridge bridge = (MediaBridge) shadowOf(TestPages.webView(screen.get())).getJavascriptInterface("HybridX");
        screen.pause().stop().destroy();
        // A late progress report of 1 of 2 must not reach the destroyed page as a script
        // containing (1,2); String.valueOf covers a page that ran no script.
        bridge.onUploadProgress(1, 2);
        assertFalse(String.valueOf(TestPages.lastJs(screen.get())).contains("(1,2)"));
    }

    @Test
    public void localAndRemotePagesCaptureAVideo() throws Exception {
        HybridActivity page = page();
        TestPages.async(page, "page", "capture", "{mime:'video',requestCode:6}");
        Intent local = shadowOf(page).getNextStartedActivityForResult().intent;
        // video() writes 1234 bytes and registers 640x480, 1500 ms metadata for whatever file the
        // code opens.
        video(local.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(page).receiveResult(local, RESULT_OK, null);
        // The expected text ties the entry to requestCode 6 before its fields are checked.
        assertVideo(entries(await(page, "e.requestCode=6;e.completed=true")).getJSONObject(0),
                local.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        RemoteActivity remote = remote();
        post(remote, "capture", "{mime:'video/mp4',callback:'cb'}");
        Intent camera = shadowOf(remote).getNextStartedActivityForResult().intent;
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        video(out);
        shadowOf(remote).receiveResult(camera, RESULT_OK, null);
        assertVideo(entries(await(remote, "cb(true")).getJSONObject(0), out);
    }

    @Test
    public void localAndRemotePagesPickAVideoOnThePickerScreen() throws Exception {
        // The clip inserted second has the older date: date 2 lands at position 1 and the clip,
        // with date 1, at position 2.
        video(insert(VIDEOS, 2));
        Uri clip = insert(VIDEOS, 1);
        video(clip);
        RemoteActivity remote = remote();
        post(remote, "pick", "{mime:'video',callback:'cb'}");
        // one at most: the second click takes the place of the first
        pick(remote, 1, 2);
        // Single choice leaves one entry, the clip clicked last.
        JSONArray entries = entries(await(remote, "cb(true"));
        assertEquals(1, entries.length());
        assertVideo(entries.getJSONObject(0), clip);
        HybridActivity page = page();
        TestPages.async(page, "page", "pick", "{mime:'video',requestCode:5}");
        // On the local page, a single click at 2 selects the same clip.
        pick(page, 2);
        assertVideo(entries(await(page, "e.requestCode=5;e.completed=true")).getJSONObject(0), clip);
    }

    @Test
    public void pickerCameraCellCapturesAndItsCancelLeavesNoEntry() throws Exception {
        HybridActivity page = page();
        TestPages.async(page, "page", "pick", "{mime:'image',requestCode:9}");
        Activity picker = picker(page);
        // Position 0 is the camera cell; the picker starts the camera itself.
        click(picker, 0);
        Intent camera = shadowOf(picker).getNextStartedActivityForResult().intent;
        // A row is created before the camera opens, and the cancelled result removes it again.
        assertEquals(1, count(IMAGES));
        shadowOf(picker).receiveResult(camera, RESULT_CANCELED, null);
        assertEquals(0, count(IMAGES));
        click(picker, 0);
        camera = shadowOf(picker).getNextStartedActivityForResult().intent;
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        image(out, 40, 30);
        shadowOf(picker).receiveResult(camera, RESULT_OK, null);
        // No confirm click follows: after a successful capture without multi, the picker must
        // already be finishing, which answer() checks.
        answer(page, picker);
        assertImage(entries(await(page, "e.requestCode=9;e.completed=true")).getJSONObject(0), out, 40, 30);
    }

    @Test
    public void pickerStopsAtNineAndBackAnswersFalse() {
        // Ten images, one more than the picker accepts.
        for (int i = 0; i < 10; i++) {
            insert(IMAGES, i);
        }
        HybridActivity page = page();
        TestPages.async(page, "page", "pick", "{mime:'image',multi:true,requestCode:8}");
        Activity picker = picker(page);
        // Positions 1 to 10 touch every image, but only the first nine are kept.
        click(picker, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
        assertEquals(picker.getString(R.string.media_picker_max_count, 9), ShadowToast.getTextOfLatestToast());
        assertEquals("确定(9/9)", ((Button) picker.findViewById(R.id.media_picker_confirm)).getText().toString());
        // Back answers completed=false even with nine selected.
        picker.onBackPressed();
        answer(page, picker);
        assertTrue(TestPages.lastJs(page).contains("e.requestCode=8;e.completed=false"));
    }

    @Test
    public void pickerAsksForStorageAndDenialAnswersFalse() {
        // READ is denied after setUp granted it, so the picker has to ask.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(READ);
        HybridActivity page = page();
        TestPages.async(page, "page", "pick", "{mime:'image',requestCode:8}");
        Activity picker = picker(page);
        ShadowActivity.PermissionsRequest request = shadowOf(picker).getLastRequestedPermission();
        // Results 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED; one denial is enough for
        // the picker to finish with a false answer.
        picker.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, -1, 0});
        answer(page, picker);
        assertTrue(TestPages.lastJs(page).contains("e.requestCode=8;e.completed=false"));
    }

    @Test
    public void cancelledCaptureAnswersFalseAndLeavesNoEntry() {
        HybridActivity page = page();
        TestPages.async(page, "page", "capture", "{mime:'image/jpeg',requestCode:7}");
        Intent camera = shadowOf(page).getNextStartedActivityForResult().intent;
        // The camera's output row already exists while the camera is open.
        assertEquals(1, count(IMAGES));
        shadowOf(page).receiveResult(camera, RESULT_CANCELED, null);
        assertTrue(TestPages.lastJs(page).contains("e.requestCode=7;e.completed=false"));
        RemoteActivity remote = remote();
        post(remote, "capture", "{mime:'video/mp4',callback:'cb'}");
        camera = shadowOf(remote).getNextStartedActivityForResult().intent;
        shadowOf(remote).receiveResult(camera, RESULT_CANCELED, null);
        assertTrue(TestPages.lastJs(remote).contains("cb(false"));
        // Both cancelled captures removed their rows, image and video alike.
        assertEquals(0, count(IMAGES) + count(VIDEOS));
    }

    @Test
    public void unknownMimeTypeShowsItsToast() {
        HybridActivity page = page();
        // audio/mpeg is neither image nor video, for capture as for pick.
        TestPages.async(page, "page", "capture", "{mime:'audio/mpeg'}");
        assertEquals(page.getString(R.string.unknown_media_type), ShadowToast.getTextOfLatestToast());
        RemoteActivity remote = remote();
        post(remote, "pick", "{mime:'audio/mpeg',callback:'cb'}");
        // Two toasts in all, one per page; neither page started an activity or inserted a row.
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(page).getNextStartedActivityForResult());
        assertNull(shadowOf(remote).getNextStartedActivityForResult());
        assertEquals(0, count(IMAGES));
    }

    private Activity picker(Activity host) {
        // Kept for answer(), which sends the result back against this same request intent.
        started = shadowOf(host).getNextStartedActivityForResult();
        return Robolectric.buildActivity(MediaPickerActivity.class, started.intent).setup().get();
    }

    private static void click(Activity picker, int... positions) {
        GridView grid = picker.findViewById(R.id.media_picker_grid);
        for (int position : positions) {
            // performItemClick with a null view, passing the position also as the id.
            grid.performItemClick(null, position, position);
        }
    }

    /** The picker's answer reaches the screen that started it. */
    private void answer(Activity host, Activity picker) {
        // The picker must have finished itself before its result code and intent are read.
        assertTrue(picker.isFinishing());
        shadowOf(host).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private void pick(Activity host, int... positions) {
        Activity picker = picker(host);
        click(picker, positions);
        picker.findViewById(R.id.media_picker_confirm).performClick();
        answer(host, picker);
    }

    private static int count(Uri collection) {
        // A null projection and no selection count every row of the collection's kind in
        // FakeMediaStore.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(collection, null, null, null, null)) {
            return c.getCount();
        }
    }

    private static HybridActivity page() {
        // A local page opened with empty params.
        return TestPages.open("index.html", "", "");
    }

    private RemoteActivity remote() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RemoteActivity.class)
                .putExtra("uri", "http://127.0.0.1/page.html");
        return Robolectric.buildActivity(RemoteActivity.class, intent).setup().get();
    }

    /** The remote page's window.HybridX.postAsyncMessage(method, json), then the posted work runs. */
    private static void post(Activity remote, String method, String json) {
        ((MediaBridge) shadowOf(TestPages.webView(remote)).getJavascriptInterface("HybridX")).postAsyncMessage(method, json);
        // Runs the work the bridge posted, so a started activity or toast is visible on return.
        TestPages.idle();
    }

    private static Uri insert(Uri collection, long dateAdded) {
        ContentValues values = new ContentValues();
        // DATE_ADDED is the only value stored; the tests rely on it to order the grid.
        values.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(collection, values);
    }

    /** Writes a JPEG where the camera would. */
    private void image(Uri uri, int width, int height) throws Exception {
        try (FileOutputStream out = new FileOutputStream(store.file(uri))) {
            // A blank bitmap, since only the dimensions and file length are checked later.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** 1234 bytes of video, 640x480 and 1.5 s long with one frame. */
    private void video(Uri uri) throws Exception {
        try (FileOutputStream out = new FileOutputStream(store.file(uri))) {
            out.write(new byte[1234]);
        }
        // Every file-descriptor data source is mapped to the key video, so the metadata below
        // applies to any file the code opens by descriptor, whatever its URI.
        DataSource.setFileDescriptorTransform((fd, offset) -> "video");
        DataSource source = DataSource.toDataSource("video");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");
        // 1500 ms shows up in the entry as a duration of 2.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
        // A frame at time 1 gives the code a bitmap for the thumbnail.
        ShadowMediaMetadataRetriever.addFrame(source, 1, Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
    }

    private void assertImage(JSONObject entry, Uri uri, int width, int height) throws Exception {
        assertEquals(uri.toString(), entry.getString("path"));
        assertEquals(width, entry.getInt("width"));
        assertEquals(height, entry.getInt("height"));
        // length is the byte size of the file behind the URI.
        assertEquals(store.file(uri).length(), entry.getLong("length"));
        // Expected longer sides are min(300, longer side) for the thumbnail and min(600, longer
        // side) for the preview; 20x50 gives 50 for both.
        assertEquals(Math.min(300, Math.max(width, height)), longerSide(entry.getString("thumbnail")));
        assertEquals(Math.min(600, Math.max(width, height)), longerSide(entry.getString("preview")));
    }

    private static int longerSide(String base64) {
        // Flag 0 is Base64.DEFAULT.
        byte[] bytes = Base64.decode(base64, 0);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return Math.max(bitmap.getWidth(), bitmap.getHeight());
    }

    private static void assertVideo(JSONObject entry, Uri uri) throws Exception {
        assertEquals(uri.toString(), entry.getString("path"));
        assertEquals(640, entry.getInt("width"));
        assertEquals(480, entry.getInt("height"));
        assertEquals(2, entry.getInt("duration"));
        assertEquals(1234, entry.getLong("length"));
        // Only a non-empty thumbnail is required; its size is not checked.
        assertTrue(Base64.decode(entry.getString("thumbnail"), 0).length > 0);
    }

    /** How many of this process's descriptors are open on the media files (Linux). */
    private static int openMediaFiles() throws IOException {
        int open = 0;
        // /proc/self/fd exists only on Linux; each entry is a link whose canonical path is the
        // open file.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            open += fd.getCanonicalPath().contains("/media-") ? 1 : 0;
        }
        return open;
    }

    /** The entries of a result; a local page's come inside a JavaScript string, escaped. */
    private static JSONArray entries(String js) throws Exception {
        // Takes the text from the first [ to the last ]. A local page's JSON sits inside a
        // JavaScript string with its backslashes doubled, so each pair is turned back into one
        // before parsing.
        return new JSONArray(js.substring(js.indexOf('['), js.lastIndexOf(']') + 1).replace("\\\\", "\\"));
    }

    /** Idles until the page's last script holds the text (the tasks run on background threads). */
    private static String await(Activity activity, String text) throws InterruptedException {
        // Up to 400 rounds of 25 ms, about 10 s, before failing with the last script.
        for (int i = 0; i < 400; i++) {
            TestPages.idle();
            String js = TestPages.lastJs(activity);
            if (js != null && js.contains(text)) {
                return js;
            }
            Thread.sleep(25);
        }
        fail("no result: " + TestPages.lastJs(activity));
        // Unreachable, since fail throws, but the method still needs a return.
        return null;
    }
}
