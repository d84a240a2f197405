/*
 * Moves a content child by translation to reveal a header above it or a footer below it, and runs
 * refresh or load more. handleTouch(), shared by interception and touch handling, picks a pull
 * direction once the finger passes the touch slop while the content can't scroll that way, then
 * follows the finger at half speed through moveTo(). On release, autoRefresh() or autoLoadMore()
 * starts the work if the offset reached tipHeight, and otherwise animateTo() returns the content
 * to 0. refreshing and loading exclude each other and block new pulls.
 */
package org.syvarel.hybridx.views.smartrefresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import org.syvarel.hybridx.views.smartrefresh.api.RefreshLayout;
import org.syvarel.hybridx.views.smartrefresh.footer.ClassicsFooter;
import org.syvarel.hybridx.views.smartrefresh.header.ClassicsHeader;
import org.syvarel.hybridx.views.smartrefresh.listener.OnLoadMoreListener;
import org.syvarel.hybridx.views.smartrefresh.listener.OnRefreshListener;

/**
 * 下拉刷新、上拉加载更多的布局：包着一个内容视图（用addView添加），在内容已滚到顶部时下拉出刷新头部，
 * 已滚到底部时上拉出加载尾部；拉过头部（尾部）的高度再松手才开始刷新（加载更多），否则收回。
 */
public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {
    private static final int TIP_HEIGHT_DP = 60;
    private static final int ANIMATION_MILLIS = 250;
    private static final int DONE_SHOW_MILLIS = 500;

    /**
     * 60 dp in pixels, e.g. 180 px at density 3; it is both the header and footer height and the
     * pull distance needed to start.
     */
    private final int tipHeight;
    private final int touchSlop;
    /**
     * A single shared Runnable, so removeCallbacks can drop a pending delayed finish.
     */
    private final Runnable loadMoreFinisher = this::finishLoadMore;
    private RefreshTipView header;
    private RefreshTipView footer;
    private View content;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean autoLoadMore = true;
    private boolean refreshing = false;
    private boolean loading = false;
    private float downY;
    private int pull = 0; // 1：正在下拉头部；-1：正在上拉尾部；0：没有拉动。
    private int offset = 0; // 内容视图当前的纵向偏移。
    private ValueAnimator animator;

    public SmartRefreshLayout(Context context) {
        super(context);
        tipHeight = (int) (TIP_HEIGHT_DP * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * 设置刷新头部；没有头部就不能刷新。
     */
    public SmartRefreshLayout setRefreshHeader(ClassicsHeader header) {
        // Assigned before addView so onViewAdded recognises the header and doesn't take it as the
        // content.
        this.header = header;
        header.setVisibility(INVISIBLE);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, tipHeight, Gravity.TOP));
        return this;
    }

    /**
     * 设置加载更多尾部；没有尾部就不能加载更多。
     */
    public SmartRefreshLayout setRefreshFooter(ClassicsFooter footer) {
        this.footer = footer;
        footer.setVisibility(INVISIBLE);
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, tipHeight, Gravity.BOTTOM));
        return this;
    }

    /**
     * 内容滚到底部时是否自动开始加载更多；为false时只有上拉尾部才开始。
     */
    public SmartRefreshLayout setEnableAutoLoadMore(boolean autoLoadMore) {
        this.autoLoadMore = autoLoadMore;
        return this;
    }

    public SmartRefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    public SmartRefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
        return this;
    }

    /**
     * 在指定的毫秒数之后结束加载更多。
     */
    @Override
    public SmartRefreshLayout finishLoadMore(int delayMillis) {
        // A new delay replaces any pending one instead of scheduling a second finish.
        removeCallbacks(loadMoreFinisher);
        postDelayed(loadMoreFinisher, delayMillis);
        return this;
    }

    /**
     * 开始加载更多：显示尾部并通知监听器。
     *
     * @return 是否已开始（没有尾部或正在刷新、加载时不开始）。
     */
    public boolean autoLoadMore() {
        if (footer == null || refreshing || loading)
            return false;
        loading = true;
        footer.setState(RefreshTipView.STATE_WORKING);
        // A negative offset moves the content up by one footer height, which shows the footer
        // below it.
        animateTo(-tipHeight, 0);
        if (loadMoreListener != null)
            loadMoreListener.onLoadMore(this);
        return true;
    }

    /**
     * 开始刷新：显示头部并通知监听器。
     *
     * @return 是否已开始（没有头部或正在刷新、加载时不开始）。
     */
    public boolean autoRefresh() {
        if (header == null || refreshing || loading)
            return false;
        refreshing = true;
        header.setState(RefreshTipView.STATE_WORKING);
        animateTo(tipHeight, 0);
        if (refreshListener != null)
            refreshListener.onRefresh(this);
        return true;
    }

    /**
     * 结束加载更多：显示“加载完成”后收起尾部。
     */
    public SmartRefreshLayout finishLoadMore() {
        // Dropping the pending delayed finish stops it from later ending a load that starts after
        // this one.
        removeCallbacks(loadMoreFinisher);
        if (loading) {
            loading = false;
            footer.setState(RefreshTipView.STATE_DONE);
            // The done text stays visible for DONE_SHOW_MILLIS before the 250 ms collapse begins.
            animateTo(0, DONE_SHOW_MILLIS);
        }
        return this;
    }

    /**
     * 结束刷新：显示“刷新完成”后收起头部。
     */
    public SmartRefreshLayout finishRefresh() {
        if (refreshing) {
            refreshing = false;
            header.setState(RefreshTipView.STATE_DONE);
            animateTo(0, DONE_SHOW_MILLIS);
        }
        return this;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Every other child becomes the content, and a later one replaces an earlier one. It must
        // be added before any touch or start reaches moveTo.
        if (child == header || child == footer)
            return;
        content = child;
        content.setOnScrollChangeListener((v, x, y, oldX, oldY) -> {
            // Fires when the content scrolls down and can go no further, i.e. it has reached its
            // bottom.
            if (autoLoadMore && y > oldY && !v.canScrollVertically(1))
                autoLoadMore();
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return handleTouch(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // 内容视图没有接收按下事件时，仍接收后续事件以便拉动。
        return handleTouch(ev) || ev.getActionMasked() == MotionEvent.ACTION_DOWN;
    }

    /**
     * 跟踪拉动：内容不能再向该方向滚动时才开始拉动，此后的事件不再交给内容视图。
     */
    private boolean handleTouch(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pull = 0;
                return false;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                // The direction is chosen once per gesture and never during refresh or loading;
                // movement within the touch slop is ignored.
                if (pull == 0 && !refreshing && !loading && Math.abs(dy) > touchSlop) {
                    if (dy > 0 && header != null && !content.canScrollVertically(-1))
                        pull = 1;
                    else if (dy < 0 && footer != null && !content.canScrollVertically(1))
                        pull = -1;
                    // Stops a running collapse so it doesn't fight the finger.
                    if (pull != 0 && animator != null)
                        animator.cancel();
                }
                if (pull == 0)
                    return false;
                // 拉动有阻力：偏移为手指移动距离的一半。
                int y = (int) (pull > 0 ? Math.max(0, dy) : Math.min(0, dy)) / 2;
                // Trace with tipHeight 180: a 300 px drag down gives y = 150 and the pull text,
                // and 400 px gives 200 and the release text. Dragging back past the start point
                // clamps y at 0 instead of revealing the opposite view.
                moveTo(y);
                int state = Math.abs(y) >= tipHeight ? RefreshTipView.STATE_RELEASE : RefreshTipView.STATE_PULL;
                (pull > 0 ? header : footer).setState(state);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pull == 0)
                    return false;
                // The start call is made only once the offset reaches tipHeight; autoRefresh()
                // then settles the content from its current offset to exactly tipHeight, and if
                // the call returns false the content springs back.
                boolean started = Math.abs(offset) >= tipHeight && (pull > 0 ? autoRefresh() : autoLoadMore());
                pull = 0;
                if (!started)
                    animateTo(0, 0);
                return true;
            default:
                // Other actions, such as a second finger, are consumed while a pull is under way.
                return pull != 0;
        }
    }

    private void animateTo(int y, long delayMillis) {
        if (animator != null)
            animator.cancel();
        // Starts from the current offset, so a collapse or settle continues from wherever the
        // finger left the content.
        animator = ValueAnimator.ofInt(offset, y);
        animator.setStartDelay(delayMillis);
        animator.setDuration(ANIMATION_MILLIS);
        animator.addUpdateListener(a -> moveTo((int) a.getAnimatedValue()));
        animator.start();
    }

    /**
     * 把内容视图移到指定偏移，头部（尾部）跟在它的上方（下方）。
     */
    private void moveTo(int y) {
        offset = y;
        content.setTranslationY(y);
        if (header != null) {
            // The header rides tipHeight above the content's top, so at offset 0 it sits just out
            // of view; the footer mirrors this below.
            header.setTranslationY(y - tipHeight);
            header.setVisibility(y > 0 ? VISIBLE : INVISIBLE);
        }
        if (footer != null) {
            footer.setTranslationY(y + tipHeight);
            footer.setVisibility(y < 0 ? VISIBLE : INVISIBLE);
        }
    }
}
