/*
 * A one-line text view whose text and colour follow the pull state, with its texts taken from the
 * string array resource passed to the constructor.
 */
package org.syvarel.hybridx.views.smartrefresh;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import org.syvarel.hybridx.R;

/**
 * 刷新头部和加载尾部共用的视图：用一行文字显示当前状态。
 */
public class RefreshTipView extends TextView {
    /** 正在拉动，还未拉够。 */
    static final int STATE_PULL = 0;
    /** 已拉够，松手即开始。 */
    static final int STATE_RELEASE = 1;
    /** 正在刷新或加载。 */
    static final int STATE_WORKING = 2;
    /** 已完成，正在收起。 */
    static final int STATE_DONE = 3;

    /**
     * Indexed by the STATE_ constants, so the array needs at least four entries in that order.
     */
    private final String[] words;

    protected RefreshTipView(Context context, int wordsArray) {
        super(context);
        words = context.getResources().getStringArray(wordsArray);
        setGravity(Gravity.CENTER);
        setTextSize(14);
        setBackgroundColor(context.getColor(R.color.refresh_tip_background));
        setState(STATE_PULL);
    }

    void setState(int state) {
        setText(words[state]);
        // Only the working state uses the primary colour.
        setTextColor(getContext().getColor(state == STATE_WORKING ? R.color.hybridx_primary : R.color.refresh_tip_text));
    }
}
