/*
 * Turns web calls about the top bar into host callbacks, each posted to the WebView's UI thread
 * and skipped when the host is null. Menu items work in two steps. setMenuItems stores the JSON
 * and asks the host to invalidate the menu, and initTopMenu later reads that stored JSON to add
 * items to the Menu it is given. Items are shown either as colored text or as a glyph from a
 * cached icon font drawn into a StaticTextDrawable.
 */
package org.syvarel.hybridx.handler;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.syvarel.hybridx.HybridViewBridge;
import org.syvarel.hybridx.R;
import org.syvarel.hybridx.font.StaticTextDrawable;
import org.syvarel.hybridx.font.TypefaceCache;

public class TopBarHandler extends NativeHandler {

    /**
     * The latest menu JSON from the page. It is kept until replaced, so every menu rebuild adds
     * the same items again.
     */
    private String menuItemsJson = null;

    public TopBarHandler(Activity activity, WebView webView, HybridViewBridge.BridgeHost host) {
        super(activity, webView, host);
    }

    private void hideTopBar(boolean animated) {
        if (webView != null) {
            webView.post(() -> {
                if (host != null) {
                    host.onTopBarHide(animated);
                }
            });
        }
    }

    /**
     * Null params drops every action, including show and hide. Missing booleans read as false and
     * missing indexes as 0.
     */
    @Override
    public void asyncHandle(String name, JSONObject params) {
        if (params == null) {
            return;
        }
        if ("show".equals(name)) {
            showTopBar(params.optBoolean("animated"));
        } else if ("hide".equals(name)) {
            hideTopBar(params.optBoolean("animated"));
        } else if ("setTitle".equals(name)) {
            setTitle(params.optString("title"));
        } else if ("setTitles".equals(name)) {
            setTitles(params.optString("title"), params.optString("subTitle"));
        } else if ("setTitleTabs".equals(name)) {
            setTitleTabs(params.optJSONArray("tabs"), params.optInt("index", 0));
        } else if ("setTitleOptions".equals(name)) {
            setTitleOptions(params.optJSONArray("options"), params.optInt("index", 0));
        } else if ("setMenuItems".equals(name)) {
            setMenuItems(params.optString("items"));
        } else if ("setBackgroundColor".equals(name)) {
            setBackgroundColor(params.optString("color"));
        } else if ("setForegroundStyle".equals(name)) {
            setForegroundStyle(params.optString("style"));
        }
    }

    @Override
    public String syncHandle(String name, JSONObject params) {
        return null;
    }



    private void showTopBar(boolean animated) {
        if (webView != null) {
            webView.post(() -> {
                if (host != null) {
                    host.onTopBarShow(animated);
                }
            });
        }
    }

    private void setForegroundStyle(String style) {
        if (webView != null) {
            webView.post(() -> {
                if (host != null) {
                    host.onTopBarSetForegroundStyle(style);
                }
            });
        }
    }

    /**
     * The JSON is stored before the invalidate is posted, so it is already in place when the host
     * reacts.
     */
    private void setMenuItems(String menu) {
        if (webView != null) {
            this.menuItemsJson = menu;
            webView.post(() -> {
                if (host != null) {
                    host.onTopBarMenuInvalidate();
                }
            });
        }
    }

    /**
     * Each array entry gives an id, a mode (default 1), text content, an optional hex icon, an
     * optional color and a font family name. The method returns early with no activity, no menu or
     * no stored JSON.
     */
    public void initTopMenu(Menu menu) {
        if (activity == null || menu == null) {
            return;
        }
        if (menuItemsJson == null || menuItemsJson.isEmpty()) {
            return;
        }
        try {
            JSONArray arr = new JSONArray(menuItemsJson);
            for (int i = 0, size = arr.length(); i < size; i++) {
                // getJSONObject throws if an element is not an object. The catch at the end then
                // stops the loop, and the items already added stay in the menu.
                JSONObject obj = arr.getJSONObject(i);
                if (obj == null) {
                    continue;
                }
                int id = obj.optInt("id");
                int mode = obj.optInt("mode", 1);
                String content = obj.optString("content");
                String icon = obj.optString("icon");
                String colorValue = obj.optString("color");
                String family = obj.optString("name");
                MenuItem item = menu.add(0, id, 0, content);

                // An empty color takes the theme's top bar foreground color. An unparsable color
                // becomes 0, which is fully transparent.
                int color;
                if (colorValue.isEmpty()) {
                    TypedValue typedValue = new TypedValue();
                    Resources.Theme theme = activity.getTheme();
                    theme.resolveAttribute(R.attr.ActionBarCustomViewForegroundColor, typedValue, true);
                    color = activity.getResources().getColor(typedValue.resourceId);
                } else {
                    try {
                        color = Color.parseColor(colorValue);
                    } catch (Exception e) {
                        color = 0;
                        Log.w("TopBarManager", "Invalid Color Value: " + colorValue);
                    }
                }

                // Mode 1 keeps the item in the bar, and a text-only item gets its title tinted
                // with the color. Every other mode puts the item in the overflow menu, where it
                // keeps plain text.
                if (mode == 1) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    if (icon.isEmpty()) {
                        SpannableStringBuilder builder = new SpannableStringBuilder(content);
                        builder.setSpan(new ForegroundColorSpan(color), 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        item.setTitle(builder);
                    }
                } else {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                }
                // The font family defaults to "iconfont". If the cache has no such typeface, the
                // item is left as text.
                if (!icon.isEmpty()) {
                    if (family.isEmpty()) {
                        family = "iconfont";
                    }
                    Typeface typeface = TypefaceCache.getInstance().get(family);
                    if (typeface == null) {
                        continue;
                    }

                    // The icon is a hex code point, e.g. "41" gives 0x41 = 65. toChars yields a
                    // surrogate pair for values above 0xFFFF.
                    // An icon that is not a valid hex code point leaves a text item, like a
                    // missing font.
                    String iconString;
                    try {
                        iconString = new String(Character.toChars(Integer.parseInt(icon, 16)));
                    } catch (IllegalArgumentException e) {
                        Log.w("TopBarManager", "Invalid Icon Value: " + icon);
                        continue;
                    }

                    // The glyph is drawn at 22sp, centered, in the resolved color, and becomes the
                    // item's icon.
                    StaticTextDrawable drawable = new StaticTextDrawable(activity);
                    drawable.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                    drawable.setTextColor(color);
                    drawable.setAlignment(Layout.Alignment.ALIGN_CENTER);
                    drawable.setTypeface(typeface);
                    drawable.setText(iconString);
                    item.setIcon(drawable);
                }
            }
        } catch (JSONException e) {
            Log.e("TopBarManager", Log.getStackTraceString(e));
        }
    }

    private void setTitles(String title, String subTitle) {
        if (webView != null) {
            webView.post(() -> {
                if (host != null) {
                    host.onTopBarSetTitle(title, subTitle);
                }
            });
        }
    }

    /**
     * A single title is sent with a null subtitle to the same host callback that setTitles uses.
     */
    private void setTitle(String title) {
        if (webView != null) {
            webView.post(() -> {
                if (host != null) {
                    host.onTopBarSetTitle(title, null);
                }
            });
        }
    }

    /**
     * The tab array and the selected index are handed to the host unchanged. The index is not
     * checked against the array length here.
     */
    private void setTitleTabs(JSONArray tabs, int index) {
        if (webView != null) {
            webView.post(() -> {
                if (host != null) {
                    host.onTopBarSetTitleTabs(tabs, index);
                }
            });
        }
    }

    private void setTitleOptions(JSONArray options, int index) {
        if (webView != null) {
            webView.post(() -> {
                if (host != null) {
                    host.onTopBarSetTitleOptions(options, index);
                }
            });
        }
    }

    private void setBackgroundColor(String color) {
        if (webView != null) {
            webView.post(() -> {
                if (host != null) {
                    host.onTopBarSetBackgroundColor(color);
                }
            });
        }
    }
}
