/*
 * Checks pull-to-refresh and load-more on a page opened with both options on. It feeds synthetic
 * touch drags to the view that holds the page's WebView and advances the main looper's clock.
 * JUnit builds a new instance per test, so each test gets a fresh page from the field
 * initializers. layout is the WebView's parent, which is a SmartRefreshLayout only when the
 * options are set. Outcomes are read from the last script native evaluated in the page and from
 * whether the header or footer tip view is shown.
 */
package org.syvarel.hybridx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.syvarel.hybridx.views.smartrefresh.SmartRefreshLayout;
import org.syvarel.hybridx.views.smartrefresh.footer.ClassicsFooter;
import org.syvarel.hybridx.views.smartrefresh.header.ClassicsHeader;

@RunWith(RobolectricTestRunner.class)
public class RefreshTest {
    /**
     * Both options are needed here: with an empty options object the WebView's parent is not a
     * SmartRefreshLayout, so tip would find no header or footer.
     */
    private final Activity page = TestPages.open("index.html", "",
            "{\"pageRefreshEnabled\":true,\"pageLoadMoreEnabled\":true}");
    private final ViewGroup layout = (ViewGroup) TestPages.webView(page).getParent();

    @Test
    public void pullDownAtTopRefreshesUntilStopRefresh() {
        // A 300-pixel downward drag from near the top of an unscrolled page counts as a pull, so
        // the layout posts the refresh event to the page.
        drag(layout, 50, 350);
        assertTrue(TestPages.lastJs(page).contains("native-page-refresh"));
        TextView header = tip(ClassicsHeader.class);
        assertEquals("正在刷新...", header.getText().toString());
        assertTrue(header.isShown());
        // The refresh stays in its refreshing state until the page answers with stopRefresh. The
        // header then changes to its finished text and hides only after a second of looper time.
        TestPages.async(page, "page", "stopRefresh", "{}");
        assertEquals("刷新完成", header.getText().toString());
        wait(1000);
        assertFalse(header.isShown());
    }

    @Test
    public void loadMoreEndsByStopLoadMoreOrAfterTwoSeconds() {
        TextView footer = tip(ClassicsFooter.class);
        // The page can start load-more itself, not only by a drag. The footer shows once 300 ms of
        // looper time has passed.
        TestPages.async(page, "page", "startLoadMore", "{}");
        assertTrue(TestPages.lastJs(page).contains("native-page-loadmore"));
        wait(300);
        assertTrue(footer.isShown());
        assertEquals("正在加载...", footer.getText().toString());
        TestPages.async(page, "page", "stopLoadMore", "{}");
        wait(1000);
        assertFalse(footer.isShown());

        // Evaluating an empty script makes it the last one, so the next assertion sees only what
        // the following upward drag posts.
        TestPages.webView(page).evaluateJavascript("", null);
        drag(layout, 350, 50);
        assertTrue(TestPages.lastJs(page).contains("native-page-loadmore"));
        // No stopLoadMore this time: the footer is still shown at 1.5 s and gone by 3 s, so
        // load-more ends by itself somewhere in between.
        wait(1500);
        assertTrue(footer.isShown());
        wait(1500);
        assertFalse(footer.isShown());
    }

    @Test
    public void shortDragsAndScrollingToTheEndStartNothing() {
        // Drags of only 40 pixels either way stay below the distance that starts a pull, and
        // scrolling the WebView to its end starts nothing by itself. So no script is evaluated at
        // all and lastJs stays null.
        drag(layout, 50, 90);
        drag(layout, 90, 50);
        TestPages.webView(page).scrollTo(0, 5000);
        wait(500);
        assertEquals(null, TestPages.lastJs(page));
        assertFalse(tip(ClassicsHeader.class).isShown());
        assertFalse(tip(ClassicsFooter.class).isShown());
    }

    @Test
    public void withoutTheOptionsTheWebViewSitsInThePage() {
        Activity plain = TestPages.open("index.html", "", "{}");
        assertFalse(TestPages.webView(plain).getParent() instanceof SmartRefreshLayout);
        assertTrue(layout instanceof SmartRefreshLayout);
    }

    /**
     * Sends a down, two moves and an up at x 100, all stamped at time 0. The first move goes
     * halfway, so a drag from 50 to 350 passes through 200. The final idle runs whatever the
     * gesture posted.
     */
    private static void drag(ViewGroup v, float fromY, float toY) {
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            float y = i == 0 ? fromY : i == 1 ? (fromY + toY) / 2 : toY;
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], 100, y, 0));
        }
        TestPages.idle();
    }

    @Test
    public void aPullStartsOnlyWhenTheContentCannotScrollThatWay() {
        int[] seen = {0, 0}; // touches of the content, refreshes
        boolean[] atTop = {false};
        SmartRefreshLayout l = new SmartRefreshLayout(page);
        l.setRefreshHeader(new ClassicsHeader(page)).setOnRefreshListener(x -> seen[1]++);
        // A child whose scrollability is switched by atTop and which consumes every touch. This
        // shows whether the layout passes a drag on to its content or keeps it for a pull.
        l.addView(new View(page) {
            @Override
            public boolean canScrollVertically(int direction) {
                return !atTop[0];
            }

            @Override
            public boolean onTouchEvent(MotionEvent e) {
                seen[0]++;
                return true;
            }
        });
        // The layout is not attached to a window, so it is measured and laid out by hand at 600 by
        // 600 before touches are sent.
        int spec = View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY);
        l.measure(spec, spec);
        l.layout(0, 0, 600, 600);
        drag(l, 50, 350);
        // While the child can still scroll up, all four events of the drag reach it and no refresh
        // starts. Once it reports that it cannot scroll, the same drag becomes a refresh.
        assertEquals(4, seen[0]);
        assertEquals(0, seen[1]);
        atTop[0] = true;
        drag(l, 50, 350);
        assertEquals(1, seen[1]);
    }

    /**
     * Returns the first direct child of layout that is an instance of type, cast to TextView, or
     * null if there is none.
     */
    private TextView tip(Class<?> type) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (type.isInstance(child)) {
                return (TextView) child;
            }
        }
        return null;
    }

    /**
     * Moves the main looper's clock forward by millis and runs each task that falls due, so
     * delayed hides and timeouts happen without real waiting.
     */
    private static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
