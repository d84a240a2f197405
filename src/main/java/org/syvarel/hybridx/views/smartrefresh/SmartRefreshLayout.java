package org.syvarel.hybridx.views.smartrefresh;

import android.content.Context;
import android.widget.FrameLayout;

import org.syvarel.hybridx.views.smartrefresh.api.RefreshLayout;
import org.syvarel.hybridx.views.smartrefresh.footer.ClassicsFooter;
import org.syvarel.hybridx.views.smartrefresh.header.ClassicsHeader;
import org.syvarel.hybridx.views.smartrefresh.listener.OnLoadMoreListener;
import org.syvarel.hybridx.views.smartrefresh.listener.OnRefreshListener;

// SKELETON
public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {
    public SmartRefreshLayout(Context context) { super(context); }
    public SmartRefreshLayout a(ClassicsHeader header) { return this; }
    public SmartRefreshLayout a(ClassicsFooter footer) { return this; }
    public SmartRefreshLayout a(boolean autoLoadMore) { return this; }
    public SmartRefreshLayout a(OnRefreshListener listener) { return this; }
    public SmartRefreshLayout a(OnLoadMoreListener listener) { return this; }
    @Override public SmartRefreshLayout a(int delayMillis) { return this; }
    public boolean a() { return false; }
    public boolean b() { return false; }
    public SmartRefreshLayout c() { return this; }
    public SmartRefreshLayout e() { return this; }
}
