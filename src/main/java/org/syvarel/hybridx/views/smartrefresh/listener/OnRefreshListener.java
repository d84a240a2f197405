/*
 * Callback for the start of a refresh, receiving the RefreshLayout involved.
 */
package org.syvarel.hybridx.views.smartrefresh.listener;

import org.syvarel.hybridx.views.smartrefresh.api.RefreshLayout;

/**
 * 刷新开始时（用户下拉或由代码启动）被调用。
 */
public interface OnRefreshListener {
    void onRefresh(RefreshLayout layout);
}
