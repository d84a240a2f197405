package org.syvarel.hybridx;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        HybridActivity a = Robolectric.buildActivity(HybridActivity.class).setup().get();
        assertNotNull(a);
        assertNotNull(HybridX.sharedInstance().getMainPageView());
    }
}
