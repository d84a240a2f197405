package org.syvarel.hybridx;

import android.app.Application;

/**
 * The application named in the manifest: it starts HybridX, which preloads the main page and the
 * fonts that the manifest's meta-data name.
 */
public class HybridApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        HybridX.sharedInstance().init(this);
    }
}
