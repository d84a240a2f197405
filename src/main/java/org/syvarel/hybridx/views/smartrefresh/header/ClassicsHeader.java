/*
 * Header for pull-down refreshing; it adds nothing to RefreshTipView except choosing the header's
 * state texts, R.array.refresh_header_states.
 */
package org.syvarel.hybridx.views.smartrefresh.header;

import android.content.Context;

import org.syvarel.hybridx.R;
import org.syvarel.hybridx.views.smartrefresh.RefreshTipView;

/**
 * 下拉刷新的头部：显示“下拉刷新 / 释放立即刷新 / 正在刷新... / 刷新完成”。
 */
public class ClassicsHeader extends RefreshTipView {
    public ClassicsHeader(Context context) {
        super(context, R.array.refresh_header_states);
    }
}
