/*
 * Tests hot update against an update server run as a separate java process for the whole class.
 * The process is launched on its source file with port 0, a releases folder, and a key and secret.
 * Before each test three releases are written into that folder, each holding a www/index.html that
 * names it and a release.properties. Tests enable update on the shared HybridX with the server's
 * URL and credentials. They then call checkUpdate directly or post the update module's check from
 * a page, idling the looper until an answer arrives.
 */
package org.syvarel.hybridx.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.syvarel.hybridx.HybridActivity;
import org.syvarel.hybridx.HybridX;
import org.syvarel.hybridx.TestPages;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Hot update against the stand-in update server (stubs/UpdateServer.java) run on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static Process server;
    private static String url;
    private static File releases;
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        releases = Files.createTempDirectory("releases").toFile();
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java",
                "0", releases.getPath(), "key", "secret").redirectErrorStream(true).start();
        // readLine blocks until the server prints its first line, which holds its address.
        // Everything from the first http onwards becomes the base URL.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        url = line.substring(line.indexOf("http"));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // destroy and then waitFor, so the process has ended before the class finishes.
        server.destroy();
        server.waitFor();
    }

    /** Versions r0 (the bundled pages), r2 (newer) and r9 (for the next app version). */
    @Before
    public void writeReleases() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The installed app's version code: r0 and r2 carry it, while r9 carries one higher. In
        // the check test r2's 1.0.2 is the one installed.
        int mainCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        release("r0", mainCode, 0);
        release("r2", mainCode, 2);
        release("r9", mainCode + 1, 9);
    }

    private static void release(String id, int mainCode, int subCode) throws Exception {
        File www = new File(releases, id + "/www");
        www.mkdirs();
        Files.writeString(new File(www, "index.html").toPath(), "<p>" + id + "</p>");
        // name is 1.0. followed by subCode, so r2 is named 1.0.2, which the tests expect back.
        Files.writeString(new File(releases, id + "/release.properties").toPath(),
                "name=1.0." + subCode + "\ndesc=d\nmainCode=" + mainCode + "\nsubCode=" + subCode + "\n");
    }

    /**
     * Polls up to 500 times with 20 ms sleeps, about ten seconds, idling the looper each round so
     * main-thread answers get delivered. A final idle runs whatever was posted after the condition
     * turned true. The method returns whether or not the condition was met.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            TestPages.idle();
            Thread.sleep(20);
        }
        TestPages.idle();
    }

    private static Object[] check() throws InterruptedException {
        Object[][] got = new Object[1][];
        // The listener receives whether the latest is new, then the current and the latest release
        // info. The holder array lets the lambda store the answer, which stays null if none comes
        // within await's limit.
        HybridX.sharedInstance().checkUpdate((isNew, current, latest) -> got[0] = new Object[]{isNew, current, latest});
        await(() -> got[0] != null);
        return got[0];
    }

    @Test
    public void checkInstallsTheNewerPackageAndOpenPagesReload() throws Exception {
        HybridActivity activity = TestPages.launch();
        String[] version = new String[1];
        // A local broadcast on this action carries the installed version's name.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                version[0] = intent.getStringExtra(HybridX.Update.EXTRA_VERSION_NAME);
            }
        }, new IntentFilter("org.syvarel.hybridx.action.update"));
        HybridX.sharedInstance().enableUpdate(url, "key", "secret");
        Object[] got = check();
        assertEquals("1.0.2", version[0]);
        assertEquals(true, got[0]);
        assertEquals(0, ((Map<?, ?>) got[1]).get("subCode"));
        assertEquals("1.0.2", ((Map<?, ?>) got[2]).get("name"));
        // The newer package is unpacked under the app's files directory, and the open main page is
        // reloaded from that file.
        File index = new File(app.getFilesDir(), "hybridx/www/index.html");
        assertEquals("<p>r2</p>", new String(Files.readAllBytes(index.toPath())));
        assertEquals("file:///" + index.getAbsolutePath(),
                shadowOf(TestPages.webView(activity)).getLastLoadedUrl());

        // A second check right after the install finds nothing newer and reports subCode 2 as
        // current.
        got = check();
        assertEquals(false, got[0]);
        assertEquals(2, ((Map<?, ?>) got[1]).get("subCode"));
    }

    @Test
    public void pageCheckGetsTheInfoAndDownloadsNothingWithoutAutoUpgrade() throws Exception {
        HybridActivity activity = TestPages.launch();
        // A trailing slash on the base URL and automatic upgrade off. The page callback still gets
        // true with the current and latest release info as JSON, but nothing is unpacked.
        HybridX.sharedInstance().enableUpdate(url + "/", "key", "secret", false);
        TestPages.async(activity, "update", "check", "{\"callback\":\"cb\"}");
        await(() -> String.valueOf(TestPages.lastJs(activity)).contains("cb("));
        String js = TestPages.lastJs(activity);
        assertTrue(js, js.contains("cb(true,{\"id\":\"r0\""));
        assertTrue(js, js.contains("\"subCode\":2,\"release\":{\"id\":\"r2\""));
        assertTrue(js, js.contains("\"name\":\"r2.zip\""));
        assertFalse(new File(app.getFilesDir(), "hybridx/www").exists());
    }

    @Test
    public void wrongSecretOrStoppedServerGiveNothingAndEmptyBaseUrlThrows() throws Exception {
        TestPages.launch();
        String stopped;
        // A port freed right after binding gives a URL where nothing listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            stopped = "http://127.0.0.1:" + socket.getLocalPort();
        }
        for (String[] settings : new String[][]{{url, "wrong"}, {stopped, "secret"}}) {
            HybridX.sharedInstance().enableUpdate(settings[0], "key", settings[1]);
            // A wrong secret and an unreachable server both answer false with no release info.
            assertArrayEquals(new Object[]{false, null, null}, check());
        }
        // An empty base URL is rejected by enableUpdate itself, before any check.
        assertThrows(IllegalArgumentException.class, () -> HybridX.sharedInstance().enableUpdate("", "key", "secret"));
    }
}
