/*
 * Hosts one hybrid page per screen: either a HybridFragment built from the intent's uri, params
 * and options, or HybridX's preloaded main page view when no uri is given and that view still
 * exists. Android's callbacks go to whichever of the two is set: results, permissions, back, menu
 * and lifecycle. The page's callbacks come back through the two Listener interfaces and drive
 * finish, full screen and the action bar. A static list of open screens lets one page's event
 * reach every other open screen. The title, subtitle and foreground colour are kept in fields so
 * that a later style change can redraw them.
 */
package org.syvarel.hybridx;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.syvarel.hybridx.views.DropDownSpinner;
import org.syvarel.hybridx.views.TabsView;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen of a local page. Started with the extras uri, params and options (HybridX.Params) it
 * shows that page in a HybridFragment; started without uri (the launcher) it shows the main page
 * that HybridX.init preloaded. It forwards to the page what Android gives the activity, and draws
 * the top bar that the page asks for.
 */
public class HybridActivity extends AppCompatActivity implements HybridFragment.Listener, HybridView.Listener {
    private static final String TAG = "HybridActivity";
    /**
     * Holds every HybridActivity between its onCreate and its onDestroy; onPageEvent walks this
     * list to reach the other screens.
     */
    private static final List<HybridActivity> openPages = new ArrayList<>();

    /**
     * After onCreate exactly one of fragment and mainPageView is set. The main-view branch returns
     * before a fragment is made, and every other path creates or restores one. Each forwarding
     * method below tests fragment first.
     */
    private HybridFragment fragment;
    /**
     * Package-private so that HybridLifecycleCallbacks can compare it with HybridX's preloaded
     * view when this screen is destroyed.
     */
    HybridView mainPageView;
    /**
     * The first onResume comes right after load() in onCreate, so pageActive is sent only on later
     * resumes.
     */
    private boolean firstResume = true;
    /**
     * Kept so showTitles can redraw the title and subtitle in a new colour; while title is null,
     * the bar shows the activity label.
     */
    private CharSequence title;
    private CharSequence subTitle;
    /**
     * Null until the page picks the light or dark style; while it is null, titles are shown
     * without a colour span.
     */
    private Integer foregroundColor;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openPages.add(this);
        Intent intent = getIntent();
        String uri = intent.getStringExtra(HybridX.Params.PAGE_URI);
        if (uri == null) {
            mainPageView = HybridX.sharedInstance().getMainPageView();
            if (mainPageView != null) {
                // A view can have only one parent, so the preloaded view is detached from the
                // screen that showed it before; otherwise setContentView would throw.
                ViewGroup parent = (ViewGroup) mainPageView.getParent();
                if (parent != null) {
                    parent.removeView(mainPageView);
                }
                // Host and listener are set again so that the view's callbacks reach this screen
                // rather than an earlier one.
                mainPageView.setPageHost(this);
                mainPageView.setListener(this);
                setContentView(mainPageView);
                mainPageView.load();
                return;
            }
            // The preloaded view is gone (its first screen was destroyed): open the main page anew.
            uri = mainPageUri();
        }
        // A recreated screen gets its fragment back; a launcher that showed the main page view has none.
        fragment = savedInstanceState == null ? null
                : (HybridFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Here uri can still be null when the manifest has no main-page entry, and it is passed on
        // as it is.
        if (fragment == null) {
            Bundle args = new Bundle();
            args.putString(HybridX.Params.PAGE_URI, uri);
            args.putString(HybridX.Params.PAGE_PARAMS, intent.getStringExtra(HybridX.Params.PAGE_PARAMS));
            String options = intent.getStringExtra(HybridX.Params.PAGE_OPTIONS);
            // Missing options become the text of an empty JSON object, so the fragment always
            // receives options text.
            args.putString(HybridX.Params.PAGE_OPTIONS, options == null ? "{}" : options);
            fragment = new HybridFragment();
            fragment.setArguments(args);
            // commitNow runs the transaction synchronously, so the fragment is in the content
            // container before onCreate returns.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        }
        // Set for new and restored fragments alike, since a restored fragment now belongs to this
        // new activity instance.
        fragment.setListener(this);
    }

    /**
     * Returns null when the manifest has no meta-data bundle, when the bundle has no main-page
     * key, or when the package lookup fails.
     */
    private String mainPageUri() {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString("main-page");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "", e);
            return null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fragment reports its own page; the main page view is reported here.
        if (mainPageView != null && !firstResume) {
            mainPageView.pageActive();
        }
        firstResume = false;
    }

    @Override
    protected void onPause() {
        // pageInactive is sent on every pause, and pageClose follows only when the screen is
        // finishing, so a closing page gets both, in that order.
        if (mainPageView != null) {
            mainPageView.pageInactive();
            if (isFinishing()) {
                mainPageView.pageClose();
            }
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removed first, so page events sent after this point skip this screen.
        openPages.remove(this);
        super.onDestroy();
        // This runs after super.onDestroy, which dispatches the application's activity-destroyed
        // callbacks, so HybridLifecycleCallbacks has already let HybridX drop this view.
        if (mainPageView != null) {
            mainPageView.pageDestroy();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mainPageView != null) {
            // Only the main page view is told about orientation changes here.
            mainPageView.pageOrientationChange(newConfig.orientation);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result goes either to the fragment, which passes it on to its page, or to the main
        // page view, never to both.
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        } else if (mainPageView != null) {
            mainPageView.pageResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (mainPageView != null) {
            mainPageView.requestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The page decides: it gets native-device-backpress, and onPageBack closes the screen when it
     * does not handle it.
     */
    @Override
    public void onBackPressed() {
        if (fragment != null) {
            fragment.pageBackPress();
        } else if (mainPageView != null) {
            mainPageView.pageBackPress();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The page rebuilds the menu from scratch each time it is prepared, and returning true
        // keeps the menu shown.
        menu.clear();
        if (fragment != null) {
            fragment.topBarMenuPrepare(menu);
        } else if (mainPageView != null) {
            mainPageView.topBarMenuPrepare(menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (fragment != null) {
            fragment.topBarMenuItemSelect(item.getItemId());
        } else if (mainPageView != null) {
            mainPageView.topBarMenuItemSelect(item.getItemId());
        }
        // Every item counts as handled here, so a selection never falls through to the default
        // handling.
        return true;
    }

    private void pageEvent(String name, String data) {
        if (fragment != null) {
            fragment.pageEvent(name, data);
        } else if (mainPageView != null) {
            mainPageView.pageEvent(name, data);
        }
    }

    private void tabSelectChange(int index) {
        if (fragment != null) {
            fragment.topBarTabSelectChange(index);
        } else if (mainPageView != null) {
            mainPageView.topBarTabSelectChange(index);
        }
    }

    private void optionSelectChange(int index) {
        if (fragment != null) {
            fragment.topBarOptionSelectChange(index);
        } else if (mainPageView != null) {
            mainPageView.topBarOptionSelectChange(index);
        }
    }

    // ------------------------------------------------------------------
    // The page's callbacks.
    // ------------------------------------------------------------------

    @Override
    public void onPageBack() {
        // The page calls back on the JavaScript bridge's thread.
        runOnUiThread(this::finish);
    }

    @Override
    public void onPageEvent(String name, String data) {
        // A copy is iterated, so a screen added or removed during the loop does not disturb it;
        // the sending screen is skipped.
        for (HybridActivity page : new ArrayList<>(openPages)) {
            if (page != this) {
                page.pageEvent(name, data);
            }
        }
    }

    @Override
    public void onPageSetFullScreen(boolean isFullScreen) {
        ActionBar bar = getSupportActionBar();
        if (isFullScreen) {
            // FLAG_FULLSCREEN hides the status bar and the action bar is hidden with it; leaving
            // full screen restores both.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (bar != null) {
                bar.hide();
            }
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (bar != null) {
                bar.show();
            }
        }
    }

    @Override
    public void onTopBarMenuInvalidate() {
        invalidateOptionsMenu();
    }

    @Override
    public void onTopBarShow(boolean animate) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.show();
        }
    }

    @Override
    public void onTopBarHide(boolean animate) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.hide();
        }
    }

    @Override
    public void onTopBarSetBackgroundColor(String color) {
        ActionBar bar = getSupportActionBar();
        if (bar == null) {
            return;
        }
        try {
            bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(color)));
        } catch (RuntimeException e) {
            // parseColor throws IllegalArgumentException for an unknown colour, and an index
            // exception for an empty one.
            Log.w(TAG, "Invalid color: " + color);
        }
    }

    @Override
    public void onTopBarSetForegroundStyle(String style) {
        // Only light and dark have an effect; any other style returns without changing the colour,
        // the theme or the menu.
        if ("light".equals(style)) {
            foregroundColor = Color.WHITE;
            // With force set to true, the overlay's attributes replace those already set in the
            // activity's theme.
            getTheme().applyStyle(R.style.ThemeOverlay_HybridX_TopBar_Light, true);
        } else if ("dark".equals(style)) {
            foregroundColor = Color.BLACK;
            getTheme().applyStyle(R.style.ThemeOverlay_HybridX_TopBar_Dark, true);
        } else {
            return;
        }
        // The stored title and subtitle are redrawn in the new colour.
        showTitles();
        // Tabs, options and menu items set later read the colour from the theme; shown ones are
        // recoloured here.
        ActionBar bar = getSupportActionBar();
        View shown = bar == null ? null : bar.getCustomView();
        if (shown instanceof TabsView) {
            // Every tab's text is recoloured; a spinner gets only its selected view recoloured,
            // and only when that view is a TextView.
            for (int i = 0; i < ((TabsView) shown).getChildCount(); i++) {
                ((TextView) ((TabsView) shown).getChildAt(i)).setTextColor(foregroundColor);
            }
        } else if (shown instanceof DropDownSpinner && ((DropDownSpinner) shown).getSelectedView() instanceof TextView) {
            ((TextView) ((DropDownSpinner) shown).getSelectedView()).setTextColor(foregroundColor);
        }
        // Makes onPrepareOptionsMenu run again under the changed theme.
        invalidateOptionsMenu();
    }

    @Override
    public void onTopBarSetTitle(String title, String subTitle) {
        this.title = title;
        this.subTitle = subTitle;
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            // Switches the bar from a custom view, such as tabs or options, back to the plain
            // title.
            bar.setDisplayShowCustomEnabled(false);
            bar.setDisplayShowTitleEnabled(true);
        }
        showTitles();
    }

    private void showTitles() {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            // Before the page sets a title the bar shows the activity's label.
            bar.setTitle(colored(title == null ? getTitle() : title));
            bar.setSubtitle(colored(subTitle));
        }
    }

    /**
     * Wraps the text in one colour span over its whole length. For example, with style light the
     * title Home becomes a SpannableString with a white span from 0 to 4. The text goes through
     * toString first, so any spans it had are dropped; null text or no colour returns the text
     * unchanged.
     */
    private CharSequence colored(CharSequence text) {
        if (text == null || foregroundColor == null) {
            return text;
        }
        SpannableString span = new SpannableString(text.toString());
        span.setSpan(new ForegroundColorSpan(foregroundColor), 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    @Override
    public void onTopBarSetTitleTabs(JSONArray titleTabs, int index) {
        ActionBar bar = getSupportActionBar();
        if (bar == null || titleTabs == null) {
            return;
        }
        // A new TabsView replaces any custom view shown before, and each title gets a TabButton
        // with a freshly generated view id.
        TabsView tabs = new TabsView(this);
        for (int i = 0; i < titleTabs.length(); i++) {
            TabsView.TabButton button = new TabsView.TabButton(this);
            button.setId(View.generateViewId());
            button.setText(titleTabs.optString(i));
            tabs.addTab(button);
        }
        tabs.selectTab(index);
        // Tab changes reach the page through tabSelectChange, which picks the fragment or the main
        // view.
        tabs.setListener(this::tabSelectChange);
        showCustomView(bar, tabs);
    }

    @Override
    public void onTopBarSetTitleOptions(JSONArray optionTitles, int index) {
        ActionBar bar = getSupportActionBar();
        if (bar == null || optionTitles == null) {
            return;
        }
        List<String> options = new ArrayList<>();
        for (int i = 0; i < optionTitles.length(); i++) {
            options.add(optionTitles.optString(i));
        }
        DropDownSpinner spinner = new DropDownSpinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // An out-of-range index leaves the spinner on its default selection.
        if (index >= 0 && index < options.size()) {
            spinner.setSelection(index);
        }
        // The spinner also reports its first selection once laid out; only the user's changes go on.
        int[] selected = {spinner.getSelectedItemPosition()};
        spinner.setListener(position -> {
            if (position != selected[0]) {
                selected[0] = position;
                optionSelectChange(position);
            }
        });
        showCustomView(bar, spinner);
    }

    private void showCustomView(ActionBar bar, View view) {
        // Width wraps the tabs or spinner and height fills the bar; the title is hidden so that
        // the custom view takes its place.
        bar.setCustomView(view, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayShowCustomEnabled(true);
    }
}
