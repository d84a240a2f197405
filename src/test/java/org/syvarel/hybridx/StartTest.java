package org.syvarel.hybridx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.syvarel.hybridx.font.TypefaceCache;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsTheMainPageWithItsFonts() {
        HybridActivity activity = TestPages.launch();
        assertEquals("file:///android_asset/www/index.html",
                shadowOf(TestPages.webView(activity)).getLastLoadedUrl());
        assertNotNull(TestPages.bridge(activity));
        assertNotNull(TypefaceCache.getInstance().get("iconfont"));
    }
}
