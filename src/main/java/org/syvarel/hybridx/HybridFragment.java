/*
 * Hosts a HybridView in an AndroidX Fragment, configures it from the fragment arguments and passes
 * lifecycle and host events on to it. onAttach reads the page URI, params and a JSON options
 * string, and onCreateView builds the view from those fields and loads it. The preload flag moves
 * the first load to the first onResume. Page and top-bar calls from the host go to the view, and
 * HybridView.Listener callbacks from the view go to an optional host Listener.
 */
package org.syvarel.hybridx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HybridFragment extends Fragment implements HybridView.Listener {
    private HybridView hybridView;
    private String pageUri;
    private String pageParams;
    private int pageBackgroundColor;
    private boolean pageRefreshEnabled = false;
    private boolean pageLoadMoreEnabled = false;
    private boolean pageZoomDisabled = false;
    private Listener listener;
    /**
     * True until the first onResume runs. It decides whether a load belongs to the first display
     * or to a view shown again, and whether onResume reports the page as active.
     */
    private boolean firstResume = true;
    /**
     * When true, the first load moves from onCreateView to the first onResume, so the view is
     * built early but its page loads only once the fragment resumes.
     */
    private final boolean preload;

    public HybridFragment() {
        this(false);
    }

    public HybridFragment(boolean preload) {
        this.preload = preload;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Arguments are read only here, so they must be set before the fragment is attached. With
        // no arguments the URI and params stay null and all options keep their defaults.
        Bundle args = getArguments();
        if (args != null) {
            pageUri = args.getString(HybridX.Params.PAGE_URI);
            pageParams = args.getString(HybridX.Params.PAGE_PARAMS);
            parsePageOptions(args.getString(HybridX.Params.PAGE_OPTIONS));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Settings are applied only when a new view is made; a view kept from an earlier call
        // keeps the settings it already has.
        if (null == hybridView) {
            hybridView = new HybridView(getContext());
            hybridView.setPageHost(getActivity());
            hybridView.setPageUri(pageUri);
            hybridView.setPageParams(pageParams);
            hybridView.setPageBackgroundColor(pageBackgroundColor);
            hybridView.setPageRefreshEnabled(pageRefreshEnabled);
            hybridView.setPageLoadMoreEnabled(pageLoadMoreEnabled);
            hybridView.setPageZoomDisabled(pageZoomDisabled);
            hybridView.setListener(this);
        }
        // Without preload, load() runs on every onCreateView call, not only the first; with it, a
        // view created again after the first resume (back from the back stack) loads at once.
        if (!preload || !firstResume) {
            hybridView.load();
        }
        // A View can have only one parent, and the fragment manager adds the returned view to its
        // container. A view still attached elsewhere is detached first so that adding it does not
        // throw IllegalStateException.
        ViewGroup parent = (ViewGroup) hybridView.getParent();
        if (parent != null) {
            parent.removeView(hybridView);
        }

        return hybridView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume is skipped because the page has just been created or loaded; only later
        // resumes report the page as active again.
        if (hybridView != null && !firstResume) {
            hybridView.pageActive();
        }
        if (firstResume) {
            firstResume = false;
            // Example with preload true: onCreateView sees firstResume as true and skips load,
            // then this branch loads the page once. Later resumes take only the pageActive path.
            if (hybridView != null && this.preload) {
                hybridView.load();
            }
        }
    }

    @Override
    public void onPause() {
        // Every pause marks the page inactive. pageClose is added only when the activity is
        // finishing, so a pause for another screen or a configuration change does not close the
        // page.
        if (hybridView != null) {
            hybridView.pageInactive();
            Activity activity = getActivity();
            if (activity != null && activity.isFinishing()) {
                hybridView.pageClose();
            }
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        if (hybridView != null) {
            hybridView.pageStop();
        }
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (hybridView != null) {
            hybridView.pageOrientationChange(newConfig.orientation);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (hybridView != null) {
            hybridView.pageResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (hybridView != null) {
            hybridView.requestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onDestroyView() {
        // Destroying and clearing the view here means a fragment coming back from the back stack
        // gets a new HybridView in onCreateView. That view is rebuilt from the fields read in
        // onAttach.
        if (hybridView != null) {
            hybridView.pageDestroy();
            hybridView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The null check keeps pageDestroy from running a second time when onDestroyView has
        // already released the view.
        if (hybridView != null) {
            hybridView.pageDestroy();
            hybridView = null;
        }
        // With the listener cleared, the relay methods below stop reaching the host once the
        // fragment is destroyed.
        listener = null;
        super.onDestroy();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Each public page method below forwards to the view and does nothing while no view exists,
     * such as before onCreateView or after onDestroyView.
     */
    public void pageOrientationChange(int orientation) {
        if (hybridView != null) {
            hybridView.pageOrientationChange(orientation);
        }
    }

    public void pageInactive() {
        if (hybridView != null) {
            hybridView.pageInactive();
        }
    }

    public void pageActive() {
        if (hybridView != null) {
            hybridView.pageActive();
        }
    }

    public void pageBackPress() {
        if (hybridView != null) {
            hybridView.pageBackPress();
        }
    }

    public void pageClose() {
        if (hybridView != null) {
            hybridView.pageClose();
        }
    }

    public void pageEvent(String eventName, String eventData) {
        if (hybridView != null) {
            hybridView.pageEvent(eventName, eventData);
        }
    }

    /**
     * Top-bar calls from the host's menu and title controls follow the same pattern, and the index
     * arguments are passed through unchanged.
     */
    public void topBarMenuPrepare(@NonNull Menu menu) {
        if (hybridView != null) {
            hybridView.topBarMenuPrepare(menu);
        }
    }

    public void topBarMenuItemSelect(int index) {
        if (hybridView != null) {
            hybridView.topBarMenuItemSelect(index);
        }
    }

    public void topBarTabSelectChange(int index) {
        if (hybridView != null) {
            hybridView.topBarTabSelectChange(index);
        }
    }

    public void topBarOptionSelectChange(int index) {
        if (hybridView != null) {
            hybridView.topBarOptionSelectChange(index);
        }
    }

    /**
     * Missing options, or malformed JSON, which is logged, leave all page options at their
     * defaults.
     */
    private void parsePageOptions(String options) {
        JSONObject obj = null;
        if (options == null) {
            return;
        }
        try {
            obj = new JSONObject(options);
        } catch (JSONException e) {
            Log.e("HybridFragment", "parsePageOptions() error:", e);
        }
        if (obj != null) {
            // background color
            String color = obj.optString("pageBackgroundColor");
            try {
                pageBackgroundColor = Color.parseColor(color);
            } catch (Exception e) {
                Log.e("HybridFragment", "pageBackgroundColor Color: " + color + " may be an invalid color");
            }

            // enable refresh
            pageRefreshEnabled = obj.optBoolean("pageRefreshEnabled", false);

            // enable load more
            pageLoadMoreEnabled = obj.optBoolean("pageLoadMoreEnabled", false);

            // zoom disabled
            pageZoomDisabled = obj.optBoolean("pageZoomDisabled", false);
        }
    }

    @Override
    public void onTopBarMenuInvalidate() {
        // Each callback below relays to the host listener when one is set and is dropped
        // otherwise, so the host decides how top-bar, back, full-screen and event requests from
        // the page are applied.
        if (this.listener != null) {
            this.listener.onTopBarMenuInvalidate();
        }
    }

    @Override
    public void onTopBarSetTitle(String title, String subTitle) {
        if (this.listener != null) {
            this.listener.onTopBarSetTitle(title, subTitle);
        }
    }

    @Override
    public void onTopBarSetTitleTabs(JSONArray titleTabs, int selectedIndex) {
        if (this.listener != null) {
            this.listener.onTopBarSetTitleTabs(titleTabs, selectedIndex);
        }
    }

    @Override
    public void onTopBarSetTitleOptions(JSONArray optionTitles, int selectedIndex) {
        if (this.listener != null) {
            this.listener.onTopBarSetTitleOptions(optionTitles, selectedIndex);
        }
    }

    @Override
    public void onTopBarSetForegroundStyle(String fgStyle) {
        if (this.listener != null) {
            this.listener.onTopBarSetForegroundStyle(fgStyle);
        }
    }

    @Override
    public void onTopBarSetBackgroundColor(String bgColor) {
        if (this.listener != null) {
            this.listener.onTopBarSetBackgroundColor(bgColor);
        }
    }

    @Override
    public void onTopBarShow(boolean animated) {
        if (this.listener != null) {
            this.listener.onTopBarShow(animated);
        }
    }

    @Override
    public void onTopBarHide(boolean animated) {
        if (this.listener != null) {
            this.listener.onTopBarHide(animated);
        }
    }

    @Override
    public void onPageBack() {
        if (this.listener != null) {
            this.listener.onPageBack();
        }
    }

    @Override
    public void onPageSetFullScreen(boolean isFullScreen) {
        if (this.listener != null) {
            this.listener.onPageSetFullScreen(isFullScreen);
        }
    }

    @Override
    public void onPageEvent(String eventName, String eventData) {
        if (this.listener != null) {
            this.listener.onPageEvent(eventName, eventData);
        }
    }

    /**
     * Every method has a default that only logs at debug level, so a host implements just the
     * callbacks it handles and the rest are logged and ignored.
     */
    public interface Listener {
        default void onTopBarMenuInvalidate() {
            Log.d("HybridFragment", "Listener.onTopBarMenuInvalidate()");
        }
        default void onTopBarSetTitle(String title, String subTitle) {
            Log.d("HybridFragment", "Listener.onTopBarSetTitle() "
                    + "title=" + title + " subTitle=" + subTitle);
        }
        default void onTopBarSetTitleTabs(JSONArray titleTabs, int selectedIndex) {
            Log.d("HybridFragment", "Listener.onTopBarSetTitleTabs() "
                    + "titleTabs=" + titleTabs + " index=" + selectedIndex);
        }
        default void onTopBarSetTitleOptions(JSONArray optionTitles, int selectedIndex) {
            Log.d("HybridFragment", "Listener.onTopBarSetTitleOptions() "
                    + "optionTitles=" + optionTitles + " index=" + selectedIndex);
        }
        default void onTopBarSetForegroundStyle(String fgStyle) {
            Log.d("HybridFragment", "Listener.onTopBarSetForegroundStyle() "
                    + "style=" + fgStyle);
        }
        default void onTopBarSetBackgroundColor(String bgColor) {
            Log.d("HybridFragment", "Listener.onTopBarSetBackgroundColor() "
                    + "color=" + bgColor);
        }
        default void onTopBarShow(boolean animated) {
            Log.d("HybridFragment", "Listener.onTopBarShow() "
                    + "animate=" + animated);
        }
        default void onTopBarHide(boolean animated) {
            Log.d("HybridFragment", "Listener.onTopBarHide() "
                    + "animate=" + animated);
        }
        default void onPageBack() {
            Log.d("HybridFragment", "Listener.onPageBack()");
        }
        default void onPageSetFullScreen(boolean isFullScreen) {
            Log.d("HybridFragment", "Listener.onPageSetFullScreen() "
                    + "isFullScreen=" + isFullScreen);
        }
        default void onPageEvent(String eventName, String eventData) {
            Log.d("HybridFragment", "Listener.onPageEvent() "
                    + "name=" + eventName + " data=" + eventData);
        }
    }
}
