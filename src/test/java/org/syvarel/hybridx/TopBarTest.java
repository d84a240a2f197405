/*
 * Drives the topbar module and page.setFullScreen from a page opened on a.html with null params
 * and options. It then reads the support action bar, its views and the window flags to see the
 * effect. User actions are simulated on the tab buttons, the options spinner and the menu item
 * views. The events they send back are matched in the last evaluated script. Views are found by a
 * recursive walk of the decor view, and the bar's background is read from a private field by
 * reflection.
 */
package org.syvarel.hybridx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.syvarel.hybridx.TestPages.async;
import static org.syvarel.hybridx.TestPages.lastJs;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RadioButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.ActionBarContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.syvarel.hybridx.font.StaticTextDrawable;
import org.syvarel.hybridx.views.DropDownSpinner;
import org.syvarel.hybridx.views.TabsView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The topbar module and page.setFullScreen as a page drives them, and the clicks it hears. */
@RunWith(RobolectricTestRunner.class)
public class TopBarTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets its own page and bar.
     */
    private final HybridActivity page = TestPages.open("a.html", null, null);
    private final ActionBar bar = page.getSupportActionBar();

    private void top(String method, String json) {
        async(page, "topbar", method, json);
    }

    /**
     * Passes only if the last script carries both the event name and the value assignment. The
     * script itself is the failure message.
     */
    private void heard(String event, String value) {
        assertTrue(lastJs(page), lastJs(page).contains(event) && lastJs(page).contains(value));
    }

    /**
     * The bar container keeps its background in a private field. The first ActionBarContainer in
     * the tree is used, and the cast fails unless the background is a ColorDrawable.
     */
    private int barColor() throws Exception {
        Field f = ActionBarContainer.class.getDeclaredField("mBackground");
        f.setAccessible(true);
        return ((ColorDrawable) f.get(find(page.getWindow().getDecorView(), ActionBarContainer.class).get(0))).getColor();
    }

    @Test
    public void barShowsTitlesStyleColourAndHides() throws Exception {
        // The light style colours the title through a span instead of the text colour, so the span
        // on the first character is checked for white.
        top("setTitles", "{title:'T',subTitle:'S'}");
        top("setForegroundStyle", "{style:'light'}");
        assertEquals("S", bar.getSubtitle().toString());
        Spanned title = (Spanned) bar.getTitle();
        assertEquals("T", title.toString());
        assertEquals(Color.WHITE, title.getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());

        // Only the valid colour takes effect: an unparseable name and a missing colour both leave
        // the green set first.
        top("setBackgroundColor", "{color:'#00ff00'}");
        top("setBackgroundColor", "{color:'nocolor'}");
        top("setBackgroundColor", "{}");
        assertEquals(Color.GREEN, barColor());

        top("hide", "{}");
        assertFalse(bar.isShowing());
        top("show", "{}");
        assertTrue(bar.isShowing());

        // Full screen both hides the bar and sets the window flag. Leaving full screen restores
        // both.
        async(page, "page", "setFullScreen", "{fullScreen:true}");
        assertFalse(bar.isShowing());
        assertTrue((page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        async(page, "page", "setFullScreen", "{fullScreen:false}");
        assertTrue(bar.isShowing());
        assertEquals(0, page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void titleTabsAndOptionsReportTheUsersChoice() {
        // index picks the checked tab. Clicking another tab reports that tab's position to the
        // page.
        top("setTitleTabs", "{tabs:['A','B'],index:1}");
        TabsView tabs = (TabsView) bar.getCustomView();
        assertEquals("B", ((RadioButton) tabs.getChildAt(1)).getText().toString());
        assertTrue(((RadioButton) tabs.getChildAt(1)).isChecked());
        tabs.getChildAt(0).performClick();
        heard("native-topbar-titletabchange", "e.index=0;");

        // Under Robolectric a spinner selects only with this switch.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            // Applying the initial index sends no change event. Only the later selection is
            // reported, after idling runs the spinner's posted callback.
            top("setTitleOptions", "{options:['X','Y'],index:1}");
            DropDownSpinner options = (DropDownSpinner) bar.getCustomView();
            assertEquals(1, options.getSelectedItemPosition());
            assertFalse(lastJs(page).contains("titleoptionchange"));
            options.setSelection(0);
            TestPages.idle();
            heard("native-topbar-titleoptionchange", "e.index=0;");
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    @Test
    public void menuShowsTextAndIconFontItemsAndReportsClicks() {
        // items is a JSON string nested inside the JSON. The third item has content and an icon
        // code that gives no icon, so it still shows its content. The second item's icon becomes a
        // StaticTextDrawable.
        top("setMenuItems", "{items:\"[{id:3,content:'Add'},{id:4,icon:'e600'},{id:6,content:'Bad',icon:'zz'}]\"}");
        List<ActionMenuItemView> items = find(page.getWindow().getDecorView(), ActionMenuItemView.class);
        assertEquals(3, items.size());
        assertEquals("Add", items.get(0).getText().toString());
        assertEquals("Bad", items.get(2).getText().toString());
        StaticTextDrawable icon = (StaticTextDrawable) items.get(1).getItemData().getIcon();
        // The alpha of 128 must reach the drawable's paint and survive the later setTextColor with
        // an opaque red.
        icon.setAlpha(128);
        icon.setTextColor(Color.RED);
        assertEquals(128, Color.alpha(((Paint) ReflectionHelpers.getField(icon, "paint")).getColor()));
        items.get(1).performClick();
        heard("native-topbar-menuitemclick", "e.id=4;");
    }

    @Test
    public void foregroundStyleColoursTabsAndColourlessMenuText() {
        // A style set after the tabs and menu items recolours them for dark: tabs and uncoloured
        // menu text turn black, while an item's own colour stays red. Tabs set after the style
        // also take black.
        top("setTitleTabs", "{tabs:['A','B']}");
        top("setMenuItems", "{items:\"[{id:3,content:'Add'},{id:5,content:'Red',color:'#ff0000'}]\"}");
        top("setForegroundStyle", "{style:'dark'}");
        assertEquals(Color.BLACK, ((RadioButton) ((TabsView) bar.getCustomView()).getChildAt(1)).getCurrentTextColor());
        List<ActionMenuItemView> items = find(page.getWindow().getDecorView(), ActionMenuItemView.class);
        assertEquals(Color.BLACK, spanColour(items.get(0).getText()));
        assertEquals(Color.RED, spanColour(items.get(1).getText()));
        top("setTitleTabs", "{tabs:['C']}");
        assertEquals(Color.BLACK, ((RadioButton) ((TabsView) bar.getCustomView()).getChildAt(0)).getCurrentTextColor());
    }

    /**
     * Colour of the first ForegroundColorSpan over the first character. This fails if the text is
     * not Spanned or carries no such span.
     */
    private static int spanColour(CharSequence text) {
        return ((Spanned) text).getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor();
    }

    /**
     * Depth-first, with the parent before its children, so list order follows the view tree. Tests
     * index menu items by that order.
     */
    private static <T> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}
