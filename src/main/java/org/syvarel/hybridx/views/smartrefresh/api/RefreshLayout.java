package org.syvarel.hybridx.views.smartrefresh.api;

/**
 * 交给刷新和加载更多监听器的布局接口。
 */
public interface RefreshLayout {
    /**
     * 在指定的毫秒数之后结束加载更多。
     */
    RefreshLayout finishLoadMore(int delayMillis);
}
