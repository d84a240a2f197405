package org.syvarel.hybridx.views.smartrefresh.listener;

import org.syvarel.hybridx.views.smartrefresh.api.RefreshLayout;

// SKELETON
public interface OnLoadMoreListener {
    void onLoadMore(RefreshLayout layout);
}
