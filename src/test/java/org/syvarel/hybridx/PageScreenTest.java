/*
 * Robolectric tests that drive HybridActivity, HybridFragment and HybridView through the TestPages
 * bridge helpers and through the WebView clients that the shadows expose. Each test builds one or
 * more screens and then triggers a bridge call, a lifecycle step or a WebView callback. It then
 * checks the intents that were started, the URL that was loaded or the last script evaluated in a
 * page. Robolectric does not hand activity results between screens, so the tests pass them back by
 * hand with receiveResult. The main page is read through HybridX's shared instance, which outlives
 * each screen.
 */
package org.syvarel.hybridx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.syvarel.hybridx.TestPages.async;
import static org.syvarel.hybridx.TestPages.lastJs;
import static org.syvarel.hybridx.TestPages.webView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** A local page's screen: opening pages and results, back, lifecycle, links and WebView chrome. */
@RunWith(RobolectricTestRunner.class)
public class PageScreenTest {
    /**
     * Every local page resolves under this asset folder, so a uri of "b.html" is expected to load
     * as WWW + "b.html".
     */
    private static final String WWW = "file:///android_asset/www/";

    /**
     * setup() takes the activity through create, start and resume, so the page is already loaded
     * when the controller returns.
     */
    private static ActivityController<HybridActivity> start(Intent intent) {
        return Robolectric.buildActivity(HybridActivity.class, intent).setup();
    }

    /**
     * The page to show travels as the "uri" extra; an intent without it is the launcher case used
     * in the lifecycle test.
     */
    private static Intent page(String uri) {
        return new Intent(RuntimeEnvironment.getApplication(), HybridActivity.class).putExtra("uri", uri);
    }

    /**
     * Only the most recent script is searched, so each call must come right after the action that
     * produced the script. The whole script is the failure message, so a miss shows what the page
     * actually received.
     */
    private static void heard(Activity a, String... parts) {
        for (String part : parts) {
            assertTrue(lastJs(a), lastJs(a).contains(part));
        }
    }

    @Test
    public void openedPageGetsUriParamsOptionsAndReturnsItsResult() {
        HybridActivity opener = TestPages.launch();
        // options is a JSON string nested inside the argument; its "#ff0000" background is
        // expected to come out as Color.RED.
        async(opener, "page", "open", "{uri:'b.html',params:'k=v',options:'{pageBackgroundColor:\"#ff0000\"}'}");
        HybridActivity b = start(shadowOf(opener).getNextStartedActivity()).get();
        assertEquals(WWW + "b.html", shadowOf(webView(b)).getLastLoadedUrl());
        assertEquals("k=v", TestPages.sync(b, "page", "getParams", null));
        assertEquals(Color.RED, shadowOf(webView(b)).getBackgroundColor());

        // Results are not passed between activities here, so b's request (code 7) is captured and
        // c's result is returned to b by hand below.
        async(b, "page", "openForResult", "{uri:'c.html',requestCode:7}");
        ShadowActivity.IntentForResult sent = shadowOf(b).getNextStartedActivityForResult();
        HybridActivity c = start(sent.intent).get();
        async(c, "page", "closeWithResult", "{completed:true,result:'done'}");
        assertTrue(c.isFinishing());
        // Feeding c's result code and intent back to b should make b raise native-page-result
        // carrying requestCode 7, completed true and extras 'done'.
        shadowOf(b).receiveResult(sent.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        heard(b, "native-page-result", "e.requestCode=7;e.completed=true;", "e.extras='done'");
    }

    @Test
    public void backKeyGoesToThePageWhichMayLetItClose() {
        HybridActivity a = TestPages.open("a.html", null, null);
        // Back is first offered to the page as an event, and the screen stays open.
        a.onBackPressed();
        heard(a, "native-device-backpress");
        assertFalse(a.isFinishing());
        // The screen closes only once the page answers back through the bridge.
        TestPages.bridge(a).__back_pressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void recreatedLauncherStillShowsTheMainPage() {
        // recreate() destroys and rebuilds the screen; a launcher with no uri must still load
        // index.html the second time.
        HybridActivity a = Robolectric.buildActivity(HybridActivity.class).setup().recreate().get();
        assertEquals(WWW + "index.html", shadowOf(webView(a)).getLastLoadedUrl());
    }

    @Test
    public void pageHearsItsScreenComeBackLeaveRotateAndClose() {
        // Runs twice, once for the launcher with no uri and once for a plain page, and expects the
        // same events from both.
        for (Intent intent : new Intent[] {new Intent(RuntimeEnvironment.getApplication(), HybridActivity.class), page("a.html")}) {
            ActivityController<HybridActivity> c = start(intent);
            HybridActivity a = c.get();
            c.pause();
            heard(a, "native-page-inactive");
            c.resume();
            heard(a, "native-page-active");
            // The current configuration is copied so that only orientation differs;
            // ORIENTATION_LANDSCAPE is 2, which is what e.orientation=2 checks.
            Configuration config = new Configuration(a.getResources().getConfiguration());
            config.orientation = Configuration.ORIENTATION_LANDSCAPE;
            c.configurationChange(config);
            heard(a, "native-page-orientationchange", "e.orientation=2;");
            // Calling finish before the pause makes the pause count as closing, so the page hears
            // native-page-close instead of inactive.
            a.finish();
            c.pause();
            heard(a, "native-page-close");
            c.stop().destroy();
        }
        // Once both screens are destroyed, the shared instance must no longer hold a main page
        // view.
        assertEquals(null, HybridX.sharedInstance().getMainPageView());
    }

    @Test
    public void pageEventReachesThePagesOfOtherScreens() {
        HybridActivity a = TestPages.open("a.html", null, null);
        HybridActivity b = TestPages.open("b.html", null, null);
        // An event fired by b must reach a's page but not b's own page. String.valueOf keeps the
        // last check from failing on a null script.
        async(b, "page", "fireEvent", "{name:'saved',data:'1'}");
        heard(a, "native-page-userevent", "e.name='saved';e.data='1';");
        assertFalse(String.valueOf(lastJs(b)).contains("userevent"));
    }

    @Test
    public void quotesAndLineBreaksStayInsideResultAndEventText() {
        HybridActivity a = TestPages.open("a.html", null, null);
        HybridActivity b = TestPages.open("b.html", null, null);
        // The quote and the newline must be escaped as \' and \n, so each value stays a
        // single-line JS string literal.
        TestPages.bridge(a).onPageResult(1, true, "it's", "a\nb");
        heard(a, "e.data='it\\'s';e.extras='a\\nb';");
        // The name is written in double quotes in the argument so that it can carry an apostrophe.
        async(b, "page", "fireEvent", "{name:\"it's\",data:'x'}");
        heard(a, "e.name='it\\'s';e.data='x';");
    }

    @Test
    public void preloadedFragmentFromUriAloneLoadsEachOfItsViews() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The only argument given is the page uri, with no params or options.
        HybridFragment fragment = new HybridFragment(true);
        Bundle args = new Bundle();
        args.putString(HybridX.Params.PAGE_URI, "a.html");
        fragment.setArguments(args);
        // An empty listener relies on the interface's default methods.
        fragment.setListener(new HybridFragment.Listener() {});
        FragmentManager fm = host.getSupportFragmentManager();
        fm.beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertEquals(WWW + "a.html", shadowOf(webView(host)).getLastLoadedUrl());
        // Empty title calls, followed by direct calls on a default listener with null and 0, must
        // pass without throwing.
        async(host, "topbar", "setTitleTabs", "{}");
        async(host, "topbar", "setTitleOptions", "{}");
        new HybridView.Listener() {}.onTopBarSetTitleOptions(null, 0);
        new HybridView.Listener() {}.onTopBarSetTitleTabs(null, 0);
        // commit() is asynchronous, so pending transactions are run before popping. The pop
        // rebuilds the fragment's view, and the new WebView must load a.html again.
        fm.beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
        fm.executePendingTransactions();
        fm.popBackStackImmediate();
        assertEquals(WWW + "a.html", shadowOf(webView(host)).getLastLoadedUrl());
    }

    @Test
    public void remotePagesOpenInRemoteActivity() {
        HybridActivity a = TestPages.open("a.html", null, null);
        // A remote URL is never loaded in the local screen; it must start RemoteActivity with the
        // URL in the "uri" extra.
        async(a, "page", "openUrl", "{url:'https://example.org/a'}");
        opensRemote(a, "https://example.org/a");
        // A link the page follows to a remote URL takes the same route.
        shadowOf(webView(a)).getWebViewClient().shouldOverrideUrlLoading(webView(a), "https://example.org/b");
        opensRemote(a, "https://example.org/b");
        // Simulates window.open: the chrome client fills the WebViewTransport in the message with
        // a new WebView. Links in that window must open remotely as well.
        Message open = Message.obtain(new Handler(Looper.getMainLooper()));
        WebView.WebViewTransport transport = webView(a).new WebViewTransport();
        open.obj = transport;
        shadowOf(webView(a)).getWebChromeClient().onCreateWindow(webView(a), false, true, open);
        WebView window = transport.getWebView();
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "https://example.org/c");
        opensRemote(a, "https://example.org/c");
        // After all three remote opens, the local page is still the last URL loaded.
        assertEquals(WWW + "a.html", shadowOf(webView(a)).getLastLoadedUrl());
    }

    /**
     * Pops the next started intent, so each call consumes one launch.
     */
    private static void opensRemote(Activity a, String url) {
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(RemoteActivity.class.getName(), sent.getComponent().getClassName());
        assertEquals(url, sent.getStringExtra("uri"));
    }

    @Test
    public void jsDialogsAnswerThePage() {
        HybridActivity a = TestPages.open("a.html", null, null);
        WebView w = webView(a);
        WebChromeClient chrome = shadowOf(w).getWebChromeClient();
        // The receiver ignores the answer; each test reads it back from the result object.
        JsResult.ResultReceiver none = r -> {};
        JsResult alert = new JsResult(none);
        chrome.onJsAlert(w, WWW, "hi", alert);
        // Positive confirms the alert. Neutral on the confirm counts as false. Positive on the
        // prompt returns its default "Bob" unchanged, since no text was typed.
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(alert.getResult());
        JsResult confirm = new JsResult(none);
        chrome.onJsConfirm(w, WWW, "sure?", confirm);
        click(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(confirm.getResult());
        JsPromptResult prompt = new JsPromptResult(none);
        chrome.onJsPrompt(w, WWW, "name?", "Bob", prompt);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Bob", prompt.getStringResult());
    }

    /**
     * Idling afterwards runs any work the click posted, so the result is set before it is
     * asserted.
     */
    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        TestPages.idle();
    }

    @Test
    public void telLinkDialsOrSaysNoAppCan() {
        HybridActivity a = TestPages.open("a.html", null, null);
        WebView w = webView(a);
        // A tel: link becomes an ACTION_DIAL intent with the same data.
        shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "tel:10086");
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        // With activity checking on, starting an intent that no activity resolves throws, so the
        // second tap must show the not-found toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "tel:10086");
        assertEquals(a.getString(R.string.app_not_found_tel), ShadowToast.getTextOfLatestToast());
    }

    /** Stands in for the WebView provider, which Robolectric lacks, in parsing a chooser's result. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ProviderParse {
        /**
         * Returns a one-element array holding data's URI only for RESULT_OK with non-null data,
         * and null otherwise.
         */
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null ? new Uri[] {data.getData()} : null;
        }
    }

    @Test
    @Config(shadows = ProviderParse.class)
    public void fileChoiceComesBackToThePage() {
        HybridActivity a = TestPages.open("a.html", null, null);
        // A single-cell array lets the lambda store the callback's value.
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> chosen[0] = uris;
        shadowOf(webView(a)).getWebChromeClient().onShowFileChooser(webView(a), callback, new WebChromeClient.FileChooserParams() {
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[0]; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
        });
        ShadowActivity.IntentForResult sent = shadowOf(a).getNextStartedActivityForResult();
        // The chooser is expected to be started with request code 2000.
        assertEquals(2000, sent.requestCode);
        Uri file = Uri.parse("content://files/1");
        // Returning the result by hand should route it through parseResult to the callback, so
        // chosen[0][0] is the picked file.
        shadowOf(a).receiveResult(sent.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, chosen[0][0]);
    }

    @Test
    public void viewFromAttributesLoadsItsPageOrAnErrorPage() {
        // The activity is built but not set up; it only serves as the context and the page host.
        Activity host = Robolectric.buildActivity(Activity.class).get();
        HybridView view = new HybridView(host, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.page_uri, "b.html").addAttribute(R.attr.page_params, "q=1")
                .addAttribute(R.attr.page_background_color, "#0000ff").build());
        ShadowWebView w = load(view, host);
        assertEquals(WWW + "b.html", w.getLastLoadedUrl());
        // The "#0000ff" attribute is expected to come out as Color.BLUE.
        assertEquals(Color.BLUE, w.getBackgroundColor());
        // The bridge is registered under the name "HybridX" and answers getParams with the
        // page_params attribute.
        assertEquals("q=1", ((HybridViewBridge) w.getJavascriptInterface("HybridX")).postSyncMessage("page", "getParams", null));

        // With no uri, or with a remote one, the view loads error markup through
        // loadDataWithBaseURL instead of a URL.
        w = load(new HybridView(host), host);
        assertTrue(w.getLastLoadDataWithBaseURL().data.contains("未指定页面"));
        w = load(new HybridView(host, Robolectric.buildAttributeSet().addAttribute(R.attr.page_uri, "https://example.org/").build()), host);
        assertTrue(w.getLastLoadDataWithBaseURL().data.contains("禁止访问远程页面"));
    }

    /**
     * The page host must be set before load(). The WebView sits one level down, as the first child
     * of the view's first child.
     */
    private static ShadowWebView load(HybridView view, Activity host) {
        view.setPageHost(host);
        view.load();
        return shadowOf((WebView) ((ViewGroup) view.getChildAt(0)).getChildAt(0));
    }
}
