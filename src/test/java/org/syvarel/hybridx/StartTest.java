/*
 * Boots the app as a launch would and checks its first screen. It gets the application class, then
 * the launcher activity found through the package manager's launch intent. It prints the activity,
 * the loaded URL and the top-bar title. It then asserts the URL, that the preloaded main page view
 * is reused as the content, that the bridge exists, and that the icon font is cached.
 */
package org.syvarel.hybridx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.syvarel.hybridx.font.TypefaceCache;

/**
 * Starts the app as Android does: the manifest's Application, then the launcher activity that the
 * package manager names; prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsTheMainPageWithItsFonts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof HybridApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // This view is taken before the activity is built, so assertSame below proves the activity
        // shows this same view as its first content child instead of a new one.
        HybridView preloaded = HybridX.sharedInstance().getMainPageView();
        HybridActivity activity = (HybridActivity) Robolectric.buildActivity(launcher, launch).setup().get();

        String url = shadowOf(TestPages.webView(activity)).getLastLoadedUrl();
        System.out.println("First screen: " + launcher.getSimpleName() + ", page " + url
                + ", top bar title \"" + activity.getSupportActionBar().getTitle() + "\"");
        assertEquals("file:///android_asset/www/index.html", url);
        assertSame(preloaded, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertNotNull(TestPages.bridge(activity));
        assertNotNull(TypefaceCache.getInstance().get("iconfont"));
    }
}
