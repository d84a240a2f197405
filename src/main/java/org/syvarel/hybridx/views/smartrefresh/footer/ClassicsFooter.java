/*
 * Footer for pull-up loading; it adds nothing to RefreshTipView except choosing the footer's state
 * texts, R.array.refresh_footer_states.
 */
package org.syvarel.hybridx.views.smartrefresh.footer;

import android.content.Context;

import org.syvarel.hybridx.R;
import org.syvarel.hybridx.views.smartrefresh.RefreshTipView;

/**
 * 上拉加载更多的尾部：显示“上拉加载更多 / 释放立即加载 / 正在加载... / 加载完成”。
 */
public class ClassicsFooter extends RefreshTipView {
    public ClassicsFooter(Context context) {
        super(context, R.array.refresh_footer_states);
    }
}
