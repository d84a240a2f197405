/*
 * Robolectric tests that drive each bridge module from a local page opened with params {"id":7}:
 * widget dialogs and loading, clipboard and device id, broadcasts between pages, plugins by class
 * name, file and key storage, location, network status and page launches. Calls go through
 * TestPages.async or sync. Async answers are checked in the last script the page ran, sync answers
 * as returned strings. Side effects are checked through shadows for toasts, dialogs, intents,
 * LocationManager and ConnectivityManager. ShadowGpsLocationManager lets the location tests feed
 * satellite status through the GpsStatus listener calls.
 */
package org.syvarel.hybridx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.syvarel.hybridx.plugin.INativePlugin;
import org.syvarel.hybridx.plugin.PluginContext;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** The bridge modules played from a local page in HybridActivity. */
@RunWith(RobolectricTestRunner.class)
public class ModulesTest {
    /**
     * The second argument is the page's params, which getParams returns verbatim.
     */
    private static HybridActivity page() {
        return TestPages.open("index.html", "{\"id\":7}", null);
    }

    private static String js(Activity a) {
        // String.valueOf turns a page that ran no script into "null", so contains() never throws.
        return String.valueOf(TestPages.lastJs(a));
    }

    private static void has(Activity a, String part) {
        // The script is the failure message, so a failed check shows what the page got.
        assertTrue(js(a), js(a).contains(part));
    }

    private static void click(int button) {
        // Clicks a button of the latest alert, then idles so the script the click posts has run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        TestPages.idle();
    }

    @Test
    public void widgetToastAndDialogsAnswerThePage() {
        HybridActivity a = page();
        TestPages.async(a, "widget", "toast", "{\"message\":\"hi\"}");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        // The alert answers its callback with no arguments, here on the negative button, and then
        // clears it.
        TestPages.async(a, "widget", "alert", "{\"message\":\"m\",\"callback\":\"cb\"}");
        click(AlertDialog.BUTTON_NEGATIVE);
        has(a, "{cb();cb=undefined;}");
        TestPages.async(a, "widget", "confirm", "{\"message\":\"m\",\"callback\":\"cb\"}");
        click(AlertDialog.BUTTON_POSITIVE);
        has(a, "{cb(true);");
        TestPages.async(a, "widget", "choose", "{\"items\":[\"x\",\"y\"],\"callback\":\"cb\"}");
        // choose answers the index of the item clicked: 1 for y.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        TestPages.idle();
        has(a, "{cb(true,1);");
    }

    @Test
    public void widgetPromptAnswersWhatWasTypedAndCancelAnswersFalse() {
        HybridActivity a = page();
        // For prompt types 1 to 3: the id of the text field and of the password field, with 0
        // where the type has none.
        int[][] fields = {{R.id.alert_view_text_only, 0}, {0, R.id.alert_view_password_only},
                {R.id.alert_view_text, R.id.alert_view_password}};
        // Expected tails: the text it's comes back with its quote escaped as \'. For type 2 only
        // the password part is checked.
        String[] answers = {"cb(true,'it\\'s',", ",'pw');", "cb(true,'it\\'s','pw');"};
        for (int type = 1; type <= 3; type++) {
            TestPages.async(a, "widget", "prompt", "{\"type\":" + type + ",\"text\":\"it's\",\"callback\":\"cb\"}");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Where a password field exists, it is typed into before confirming.
            if (fields[type - 1][1] != 0) {
                ((EditText) dialog.findViewById(fields[type - 1][1])).setText("pw");
            }
            if (fields[type - 1][0] != 0) {
                // The text field starts out holding the given text.
                assertEquals("it's", ((EditText) dialog.findViewById(fields[type - 1][0])).getText().toString());
            }
            click(AlertDialog.BUTTON_POSITIVE);
            has(a, answers[type - 1]);
        }
        for (String method : new String[] {"prompt", "confirm", "choose"}) {
            // One JSON suits all three dialogs: type for prompt, items for choose, and a callback
            // named after the method.
            TestPages.async(a, "widget", method, "{\"type\":1,\"items\":[\"x\"],\"callback\":\"c" + method + "\"}");
            click(AlertDialog.BUTTON_NEGATIVE);
            // The negative button answers false in each case.
            has(a, "{c" + method + "(false);");
        }
    }

    @Test
    public void widgetLoadingOverlayAndModalLoading() {
        HybridActivity a = page();
        View overlay = a.findViewById(R.id.modal_progressbar);
        // null args suffice for calls without options.
        TestPages.async(a, "widget", "showLoading", null);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        TestPages.async(a, "widget", "hideLoading", null);
        assertEquals(View.GONE, overlay.getVisibility());
        TestPages.async(a, "widget", "showModalLoading", "{\"message\":\"w\",\"cancelable\":true,\"callback\":\"cb\"}");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // With cancelable true the dialog offers a negative button, and pressing it calls cb with
        // no arguments.
        click(AlertDialog.BUTTON_NEGATIVE);
        has(a, "{cb();");
        TestPages.async(a, "widget", "showModalLoading", "{\"message\":\"w\"}");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TestPages.async(a, "widget", "hideModalLoading", null);
        // hideModalLoading closes the dialog that was shown without a callback.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void modalLoadingStaysOpenOnBack() {
        HybridActivity a = page();
        for (String cancelable : new String[] {"false", "true"}) {
            TestPages.async(a, "widget", "showModalLoading", "{\"message\":\"w\",\"cancelable\":" + cancelable + "}");
            // Back leaves the dialog open whether cancelable is false or true.
            ShadowDialog.getLatestDialog().onBackPressed();
            assertTrue(cancelable, ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void deviceCopyPasteAndDeviceId() {
        HybridActivity a = page();
        TestPages.async(a, "device", "copy", "{\"text\":\"abc\"}");
        // paste returns what copy placed on the clipboard.
        assertEquals("abc", TestPages.sync(a, "device", "paste", null));
        ClipData clip = ClipData.newPlainText("t", "abc");
        // A clip whose second item is a URI still pastes the first item's text.
        clip.addItem(new ClipData.Item(Uri.parse("content://media/1")));
        a.getSystemService(ClipboardManager.class).setPrimaryClip(clip);
        assertEquals("abc", TestPages.sync(a, "device", "paste", null));
        // The device id is read from Settings.Secure.ANDROID_ID, and the same value comes back on
        // a repeat call.
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "9f3a");
        assertEquals("9f3a", TestPages.sync(a, "device", "getDeviceId", null));
        assertEquals("9f3a", TestPages.sync(a, "device", "getDeviceId", null));
    }

    @Test
    public void broadcastReachesListeningPages() {
        HybridActivity a = page();
        HybridActivity b = page();
        // Page a listens for two actions; page b sends one of them.
        TestPages.async(a, "broadcast", "listen", "{\"actions\":[\"demo.x\",\"app.y\"]}");
        TestPages.async(b, "broadcast", "send", "{\"action\":\"demo.x\",\"data\":\"{\\\"n\\\":1}\"}");
        // Data that is JSON text reaches the listener as a JavaScript object.
        has(a, "e.action=\"demo.x\";e.data={\"n\":1};");
        // A local broadcast sent outside any page also reaches the listener, with its data extra
        // given as a JavaScript string.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("app.y").putExtra("data", "hi"));
        TestPages.idle();
        has(a, "e.action=\"app.y\";e.data=\"hi\";");
    }

    @Test
    public void broadcastSendsTextWithSpacesWhole() {
        HybridActivity a = page();
        TestPages.async(a, "broadcast", "listen", "{\"actions\":[\"demo.t\"]}");
        TestPages.async(a, "broadcast", "send", "{\"action\":\"demo.t\",\"data\":\"hello Ann\"}");
        // Text with a space arrives as one string, and a page hears its own send.
        has(a, "e.data=\"hello Ann\";");
    }

    /** A plugin of the app, as a page names it. */
    public static class EchoPlugin implements INativePlugin {
        /**
         * Static, so destroy calls are counted across instances.
         */
        static int destroyed;
        /**
         * Per instance, so the number in the answer tells whether one instance served every call.
         */
        private int calls;

        @Override
        public void execute(PluginContext context, String action, String args) {
            // fail throws, so the error path can be checked.
            if ("fail".equals(action)) {
                throw new IllegalStateException("boom");
            }
            // Answers action:args:count, e.g. echo:p:2 on the second call.
            context.callback(true, action + ":" + args + ":" + ++calls);
        }

        @Override
        public void destroy() {
            destroyed++;
        }
    }

    private static String plugin(String className, String action) {
        // Every call passes params p and callback cb.
        return "{\"className\":\"" + className + "\",\"action\":\"" + action + "\",\"params\":\"p\",\"callback\":\"cb\"}";
    }

    @Test
    public void pluginRunsByClassNameUntilDestroyed() {
        HybridActivity a = page();
        String name = EchoPlugin.class.getName();
        // Reset because the counter is static.
        EchoPlugin.destroyed = 0;
        TestPages.async(a, "plugin", "execute", plugin(name, "echo"));
        TestPages.async(a, "plugin", "execute", plugin(name, "echo"));
        // The count 2 shows that both calls reached one kept instance.
        has(a, "{cb(true,\"echo:p:2\");}");
        TestPages.async(a, "plugin", "destroy", plugin(name, ""));
        // destroy reached the instance once.
        assertEquals(1, EchoPlugin.destroyed);
        TestPages.async(a, "plugin", "execute", plugin(name, "echo"));
        // After destroy a new instance answers, counting from 1 again.
        has(a, "{cb(true,\"echo:p:1\");}");
    }

    @Test
    public void pluginErrorsAnswerFalse() {
        HybridActivity a = page();
        TestPages.async(a, "plugin", "execute", plugin("org.none.Missing", "echo"));
        has(a, "{cb(false,\"Plugin: org.none.Missing not found\");}");
        TestPages.async(a, "plugin", "execute", plugin("java.lang.String", "echo"));
        // A class that exists but is not an INativePlugin gets the same not-found answer.
        has(a, "{cb(false,\"Plugin: java.lang.String not found\");}");
        TestPages.async(a, "plugin", "execute", plugin(EchoPlugin.class.getName(), "fail"));
        // An exception thrown by execute is answered as false with its message.
        has(a, "execute error: boom\");}");
    }

    private static String file(String name, String content) {
        // JSON with fileName and content, the shape every storage file call takes.
        return "{\"fileName\":\"" + name + "\",\"content\":\"" + content + "\"}";
    }

    @Test
    public void storageFilesAndItems() {
        HybridActivity a = page();
        // Reading a file that does not exist returns null.
        assertNull(TestPages.sync(a, "storage", "read", file("notes/a.txt", "")));
        assertEquals("true", TestPages.sync(a, "storage", "save", file("notes/a.txt", "hello")));
        assertEquals("true", TestPages.sync(a, "storage", "append", file("notes/a.txt", " world")));
        // append creates b.txt when it does not exist.
        assertEquals("true", TestPages.sync(a, "storage", "append", file("b.txt", "x")));
        assertEquals("hello world", TestPages.sync(a, "storage", "read", file("notes/a.txt", "")));
        String files = TestPages.sync(a, "storage", "files", null);
        // files lists the top-level names, including the notes folder that save created.
        assertTrue(files, files.contains("\"notes\"") && files.contains("\"b.txt\""));
        assertEquals("true", TestPages.sync(a, "storage", "remove", file("notes/a.txt", "")));
        assertNull(TestPages.sync(a, "storage", "read", file("notes/a.txt", "")));
        // Items are shared across pages: one set in a is read and removed from b.
        assertEquals("true", TestPages.sync(a, "storage", "setItem", "{\"key\":\"k\",\"value\":\"v\"}"));
        HybridActivity b = page();
        assertEquals("v", TestPages.sync(b, "storage", "getItem", "{\"key\":\"k\"}"));
        assertEquals("true", TestPages.sync(b, "storage", "removeItem", "{\"key\":\"k\"}"));
        // A missing key gives an empty string, not null.
        assertEquals("", TestPages.sync(a, "storage", "getItem", "{\"key\":\"k\"}"));
    }

    @Test
    public void storageRefusesNamesOutsideFilesDir() {
        HybridActivity a = page();
        // The parent of the files dir, where the climbing names would land.
        File outside = new File(a.getFilesDir().getParentFile(), "x.txt");
        // Both names climb above the files dir once .. is resolved.
        for (String name : new String[] {"../x.txt", "notes/../../x.txt"}) {
            assertEquals("false", TestPages.sync(a, "storage", "save", file(name, "bad")));
            assertEquals("false", TestPages.sync(a, "storage", "append", file(name, "bad")));
            assertFalse(outside.exists());
        }
        assertNull(TestPages.sync(a, "storage", "read", file("../x.txt", "")));
        // notes/../c.txt stays inside and resolves to c.txt, so it is allowed and readable under
        // that name.
        assertEquals("true", TestPages.sync(a, "storage", "save", file("notes/../c.txt", "ok")));
        assertEquals("ok", TestPages.sync(a, "storage", "read", file("c.txt", "")));
        // remove refuses the outside name too.
        assertEquals("false", TestPages.sync(a, "storage", "remove", file("../x.txt", "")));
    }

    /**
     * LocationManager as Android gives it to an app that targets 29: the GpsStatus calls work
     * (Android blocks them from target 31 on) and report the GNSS status the test simulates.
     */
    @Implements(LocationManager.class)
    public static class ShadowGpsLocationManager extends ShadowLocationManager {
        @RealObject private LocationManager manager;
        /**
         * Maps each GpsStatus listener to the callback made for it, so removal can unregister that
         * same callback.
         */
        private final Map<GpsStatus.Listener, GnssStatus.Callback> callbacks = new HashMap<>();
        /**
         * The last status delivered, used by getGpsStatus.
         */
        private GnssStatus last;

        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            // Above target R the calls fail, as on the platform.
            if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.R) {
                throw new UnsupportedOperationException("GpsStatus APIs not supported");
            }
            // Each satellite status is saved and reported to the listener as
            // GPS_EVENT_SATELLITE_STATUS.
            GnssStatus.Callback callback = new GnssStatus.Callback() {
                @Override
                public void onSatelliteStatusChanged(GnssStatus status) {
                    last = status;
                    listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
                }
            };
            callbacks.put(listener, callback);
            // Status arrives on the main looper, which the tests idle.
            return manager.registerGnssStatusCallback(callback, new Handler(Looper.getMainLooper()));
        }

        @Implementation
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
            GnssStatus.Callback callback = callbacks.remove(listener);
            if (callback != null) {
                manager.unregisterGnssStatusCallback(callback);
            }
        }

        @Implementation
        protected GpsStatus getGpsStatus(GpsStatus status) {
            // Before any status it returns an empty GpsStatus; afterwards one built from the last
            // GnssStatus through GpsStatus's static factories, called by reflection.
            return last == null ? ReflectionHelpers.callStaticMethod(GpsStatus.class, "createEmpty")
                    : ReflectionHelpers.callStaticMethod(GpsStatus.class, "create",
                            ClassParameter.from(GnssStatus.class, last), ClassParameter.from(int.class, 0));
        }
    }

    private static ShadowLocationManager location(boolean gps, boolean network) {
        Application app = RuntimeEnvironment.getApplication();
        // Shadow of the app's LocationManager, used to switch providers and feed locations.
        ShadowLocationManager lm = Shadow.extract(app.getSystemService(LocationManager.class));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
        // Passive is off, so locations can come only from GPS or network.
        lm.setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
        return lm;
    }

    /** As a user grants them for a page: foreground location only. */
    private static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static void fix(ShadowLocationManager lm, String provider, double latitude) {
        Location l = new Location(provider);
        l.setLatitude(latitude);
        l.setLongitude(121.5);
        // Two seconds pass before each location is stamped, so every location is newer than the
        // one before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        lm.simulateLocation(l);
        TestPages.idle();
    }

    private static void satellites(ShadowLocationManager lm, int count) {
        GnssStatus.Builder builder = new GnssStatus.Builder();
        for (int i = 1; i <= count; i++) {
            // Each satellite has GPS constellation, id i, 30 dB-Hz, 45° elevation and 90° azimuth,
            // with ephemeris and almanac, and is used in the fix.
            builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 45, 90, true, true, true, false, 0, false, 0);
        }
        lm.simulateGnssStatus(builder.build());
        TestPages.idle();
    }

    @Test
    @Config(shadows = ShadowGpsLocationManager.class)
    public void locationLocatesOnceAndTracks() {
        grantLocation();
        ShadowLocationManager lm = location(true, true);
        HybridActivity a = page();
        TestPages.async(a, "location", "locate", "{\"callback\":\"cb\"}");
        // Four satellites in use precede the GPS location, and that location is answered.
        satellites(lm, 4);
        fix(lm, LocationManager.GPS_PROVIDER, 31.25);
        // locate answers once and then clears cb.
        has(a, "{cb(true,31.25,121.5);cb=undefined;}");
        TestPages.async(a, "location", "startLocate", "{\"accuracy\":5,\"callback\":\"cb\"}");
        fix(lm, LocationManager.GPS_PROVIDER, 31.5);
        // startLocate keeps cb and answers every location.
        has(a, "{cb(true,31.5,121.5);}");
        fix(lm, LocationManager.GPS_PROVIDER, 31.75);
        has(a, "{cb(true,31.75,121.5);}");
        TestPages.async(a, "location", "stopLocate", null);
        fix(lm, LocationManager.GPS_PROVIDER, 32.0);
        // After stopLocate the 32.0 location adds nothing, so the last script still holds 31.75.
        has(a, "31.75");
    }

    @Test
    @Config(shadows = ShadowGpsLocationManager.class)
    public void locationErrorsAndGpsFallback() {
        // Location permission is not granted yet.
        ShadowLocationManager lm = location(true, true);
        HybridActivity a = page();
        TestPages.async(a, "location", "locate", "{\"callback\":\"cb\"}");
        // Without permission, locate asks for coarse location first and answers nothing.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(js(a).contains("cb("));
        grantLocation();
        TestPages.async(a, "location", "locate", "{\"callback\":\"cb\"}");
        // With three satellites in use the GPS location at 10 goes unanswered, while the network
        // location at 20 is answered.
        satellites(lm, 3);
        fix(lm, LocationManager.GPS_PROVIDER, 10);
        assertFalse(js(a).contains("cb("));
        fix(lm, LocationManager.NETWORK_PROVIDER, 20);
        has(a, "{cb(true,20.0,121.5);");
        // GPS on, network off and no satellites: locate answers false.
        location(true, false);
        TestPages.async(a, "location", "locate", "{\"callback\":\"cb\"}");
        satellites(lm, 0);
        has(a, "{cb(false);");
        // With both providers off, startLocate answers false at once.
        location(false, false);
        TestPages.async(a, "location", "startLocate", "{\"accuracy\":5,\"callback\":\"cb2\"}");
        has(a, "{cb2(false);");
        // With the hyphenated callback name on-fail, no script mentioning it appears.
        TestPages.async(a, "location", "startLocate", "{\"accuracy\":5,\"callback\":\"on-fail\"}");
        assertFalse(js(a).contains("on-fail"));
    }

    @Test
    @Config(shadows = ShadowGpsLocationManager.class)
    public void closedPageStopsLocating() {
        grantLocation();
        ShadowLocationManager lm = location(true, true);
        ActivityController<HybridActivity> screen = Robolectric.buildActivity(HybridActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HybridActivity.class).putExtra("uri", "index.html")).setup();
        TestPages.async(screen.get(), "location", "startLocate", "{\"accuracy\":5,\"callback\":\"cb\"}");
        // Destroying the page removes its location listeners.
        screen.pause().stop().destroy();
        assertTrue(lm.getLocationUpdateListeners().isEmpty());
        // A later location must not fail with the page gone; the test passes if this runs without
        // an exception.
        fix(lm, LocationManager.GPS_PROVIDER, 31.5);
    }

    @Test
    public void networkStatusAndChanges() {
        HybridActivity a = page();
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        // With an active, connected Wi-Fi network, getStatus answers 2.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("2", TestPages.sync(a, "network", "getStatus", null));
        TestPages.async(a, "network", "listen", null);
        // Losing the network and broadcasting CONNECTIVITY_ACTION gives the listening page status
        // 0.
        shadowOf(cm).setActiveNetworkInfo(null);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestPages.idle();
        has(a, "native-network-statuschange',true,true);e.status=0;");
    }

    @Test
    public void pageParamsOrientationAndLaunches() {
        HybridActivity a = page();
        // params come back exactly as the page was opened with them.
        assertEquals("{\"id\":7}", TestPages.sync(a, "page", "getParams", null));
        assertEquals("1", TestPages.sync(a, "page", "getOrientation", null));
        String remote = RemoteActivity.class.getName();
        // launch starts the named activity with the params in the extra params.
        TestPages.async(a, "page", "launch", "{\"className\":\"" + remote + "\",\"params\":\"p\"}");
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(remote, started.getComponent().getClassName());
        assertEquals("p", started.getStringExtra("params"));
        TestPages.async(a, "page", "launchForResult", "{\"className\":\"" + remote + "\",\"requestCode\":9}");
        Intent forResult = shadowOf(a).getNextStartedActivityForResult().intent;
        // The result extra result becomes e.extras; with no data URI, e.data is empty.
        shadowOf(a).receiveResult(forResult, Activity.RESULT_OK, new Intent().putExtra("result", "done"));
        has(a, "e.requestCode=9;e.completed=true;e.data='';e.extras='done';");
        // view sends ACTION_VIEW with the uri as its data.
        TestPages.async(a, "page", "view", "{\"uri\":\"geo:1,2\"}");
        started = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("geo:1,2", started.getDataString());
    }

    @Test
    public void pageLaunchAndViewWithoutAnActivityShowToasts() {
        HybridActivity a = page();
        // Makes Robolectric fail any start that no activity resolves, so the not-found toasts
        // show.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        TestPages.async(a, "page", "launchForResult", "{\"className\":\"org.none.Missing\",\"requestCode\":3}");
        assertEquals("Activity not found with className: org.none.Missing", ShadowToast.getTextOfLatestToast());
        TestPages.async(a, "page", "view", "{\"uri\":\"geo:1,2\"}");
        // The view toast ends with the uri.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("geo:1,2"));
    }

    @Test
    public void broadcastEmptyActionAndData() {
        HybridActivity a = page();
        HybridActivity b = page();
        // An empty action in the listen list is passed over.
        TestPages.async(a, "broadcast", "listen", "{\"actions\":[\"\",\"demo.z\"]}");
        TestPages.async(b, "broadcast", "send", "{\"action\":\"\",\"data\":\"x\"}");
        // Sending with an empty action delivers nothing.
        assertFalse(js(a).contains("native-receive-broadcast"));
        TestPages.async(b, "broadcast", "send", "{\"action\":\"demo.z\"}");
        // Without data, the event carries e.data=null.
        has(a, "e.action=\"demo.z\";e.data=null;");
    }
}
