package org.syvarel.hybridx.views.smartrefresh.header;

import android.content.Context;
import android.widget.TextView;

// SKELETON
public class ClassicsHeader extends TextView {
    public ClassicsHeader(Context context) { super(context); }
}
