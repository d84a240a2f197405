/*
 * Callback for the start of a load-more; the RefreshLayout it receives offers finishLoadMore to
 * end it.
 */
package org.syvarel.hybridx.views.smartrefresh.listener;

import org.syvarel.hybridx.views.smartrefresh.api.RefreshLayout;

/**
 * 加载更多开始时（用户上拉或由代码启动）被调用。
 */
public interface OnLoadMoreListener {
    void onLoadMore(RefreshLayout layout);
}
