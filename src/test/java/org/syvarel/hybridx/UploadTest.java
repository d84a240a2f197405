/*
 * Runs the upload module end to end against a real HTTP server on the loopback address. The
 * server's source is compiled at test time into a temporary folder, loaded, and started on a free
 * port, saving received files to another temporary folder. Each upload opens a RemoteActivity on a
 * remote URL and posts the call through its MediaBridge. It then pumps the main looper one task at
 * a time, collecting each new evaluated script, until one calls the callback. The tests check the
 * progress calls, the callback's result and the files the server saved.
 */
package org.syvarel.hybridx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private File dir;

    @After
    public void stop() {
        // Both tests call start, so server is set by the time this runs. It stops with no delay.
        server.stop(0);
    }

    /** stubs/UploadServer.java compiled and started on 127.0.0.1, any free port. */
    private String start() throws Exception {
        File classes = tmp.newFolder();
        dir = tmp.newFolder();
        // The source path is relative, so the tests must run with the project directory as the
        // working directory.
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), "stubs/UploadServer.java");
        Class<?> c = new URLClassLoader(new URL[]{classes.toURI().toURL()}).loadClass("UploadServer");
        // Port 0 lets the system pick a free port, which the returned URL reads back from the
        // bound address.
        server = (HttpServer) c.getMethod("start", int.class, File.class).invoke(null, 0, dir);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
    }

    /** A remote page's upload call; every script native evaluates until the callback's. */
    private static List<String> upload(String params) throws Exception {
        // External storage is marked mounted before the page and the upload start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RemoteActivity.class)
                .putExtra("uri", "https://example.com/");
        Activity page = Robolectric.buildActivity(RemoteActivity.class, intent).setup().get();
        ((MediaBridge) shadowOf(TestPages.webView(page)).getJavascriptInterface("HybridX")).postAsyncMessage(
                "upload", "{\"params\":" + params + ",\"callback\":\"cb\",\"progress\":\"pg\"}");
        List<String> js = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // A 20-second wall-clock cap. The looper can be idle while the upload is still running, so
        // the loop sleeps 5 ms when nothing is due. Otherwise it runs one task and looks at the
        // latest script, stopping once that script contains cb(.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && (js.isEmpty() || !js.get(js.size() - 1).contains("cb("))) {
            if (looper.isIdle()) {
                Thread.sleep(5);
                continue;
            }
            looper.runOneTask();
            String s = TestPages.lastJs(page);
            // This compares by reference: getting the same string object back means no new script
            // was evaluated since the last task, so nothing is added.
            if (s != null && (js.isEmpty() || s != js.get(js.size() - 1))) {
                js.add(s);
            }
        }
        return js;
    }

    @Test
    public void pageUploadsTwoPickedFilesWithProgress() throws Exception {
        String url = start();
        FakeMediaStore store = FakeMediaStore.install();
        ContentValues row = new ContentValues();
        row.put("_display_name", "a.jpg");
        Uri a = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        // 300,000 seeded random bytes make a body that spans many progress steps, with the same
        // content on every run.
        byte[] bytes = new byte[300000];
        new Random(1).nextBytes(bytes);
        Files.write(store.file(a).toPath(), bytes);
        File b = tmp.newFile("b.txt");
        Files.write(b.toPath(), "你好".getBytes("UTF-8"));

        List<String> js = upload("{\"url\":\"" + url + "\",\"files\":[\"" + a + "\",\"" + b + "\"],"
                + "\"fields\":{\"user\":\"ming\"}}");
        // Each script before the last must be a pg(loaded,total) call with loaded strictly rising,
        // and the last progress must equal the total. A total above 300006 means the body is
        // larger than the two files' 300000 plus 6 bytes.
        long loaded = 0, total = -1;
        for (String s : js.subList(0, js.size() - 1)) {
            Matcher m = Pattern.compile("pg\\((\\d+),(\\d+)\\)").matcher(s);
            assertTrue(s, m.find());
            assertTrue(Long.parseLong(m.group(1)) > loaded);
            loaded = Long.parseLong(m.group(1));
            total = Long.parseLong(m.group(2));
        }
        assertTrue(js.size() > 5 && total > 300006);
        assertEquals(total, loaded);
        String result = js.get(js.size() - 1);
        // The callback gets true plus the server's JSON reply as a quoted string: each file's name
        // and size, and the posted fields.
        assertTrue(result, result.contains("cb(true,'{\"files\":[{\"name\":\"a.jpg\",\"size\":300000},"
                + "{\"name\":\"b.txt\",\"size\":6}],\"fields\":{\"user\":\"ming\"}}')"));
        assertArrayEquals(bytes, Files.readAllBytes(new File(dir, "a.jpg").toPath()));
        assertEquals("你好", new String(Files.readAllBytes(new File(dir, "b.txt").toPath()), "UTF-8"));
    }

    @Test
    public void noServerOrUnreadableFileGivesFalse() throws Exception {
        String url = start();
        File c = tmp.newFile("c.txt");
        int port;
        // Binding port 0 and then closing the socket gives a port with nothing listening, for the
        // no-server case.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        for (String params : new String[]{
                "{\"url\":\"http://127.0.0.1:" + port + "/\",\"files\":[\"" + c + "\"]}",
                "{\"url\":\"" + url + "\",\"files\":[\"file://" + c + ".gone\"]}"}) {
            List<String> js = upload(params);
            assertTrue(js.get(js.size() - 1).contains("cb(false,'')"));
        }
        // Neither failure leaves any file in the server's folder.
        assertEquals(0, dir.list().length);
    }
}
