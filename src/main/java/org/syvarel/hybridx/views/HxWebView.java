/*
 * WebView whose four constructors all pass the given context through createCompatContext before it
 * reaches WebView. On API 22 and below, the view gets a context built from an empty Configuration;
 * on later versions, the context is used unchanged.
 */
package org.syvarel.hybridx.views;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

public class HxWebView extends WebView {
    public HxWebView(Context context) {
        super(createCompatContext(context));
    }

    /**
     * Static so it can run inside each constructor's super call, before the WebView is built.
     */
    private static Context createCompatContext(Context context) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Configuration configuration = new Configuration();
            return context.createConfigurationContext(configuration);
        }
        return context;
    }

    public HxWebView(Context context, AttributeSet attrs) {
        super(createCompatContext(context), attrs);
    }

    public HxWebView(Context context, AttributeSet attrs, int defStyle) {
        super(createCompatContext(context), attrs, defStyle);
    }

    public HxWebView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(createCompatContext(context), attrs, defStyle, defStyleRes);
    }
}
