package org.syvarel.hybridx;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Registered by HybridX.init: when the screen that shows the preloaded main page is destroyed,
 * that view goes with it, so HybridX lets go of it.
 */
class HybridLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {
        HybridX hybridX = HybridX.sharedInstance();
        if (activity instanceof HybridActivity && ((HybridActivity) activity).mainPageView != null
                && ((HybridActivity) activity).mainPageView == hybridX.getMainPageView()) {
            hybridX.clearMainView();
        }
    }
}
