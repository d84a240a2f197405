package org.syvarel.hybridx.views.smartrefresh.api;

// SKELETON
public interface RefreshLayout {
    RefreshLayout a(int delayMillis);
}
