package org.syvarel.hybridx.views.smartrefresh.listener;

import org.syvarel.hybridx.views.smartrefresh.api.RefreshLayout;

// SKELETON
public interface OnRefreshListener {
    void onRefresh(RefreshLayout layout);
}
