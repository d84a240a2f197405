package org.syvarel.hybridx.views.smartrefresh.footer;

import android.content.Context;
import android.widget.TextView;

// SKELETON
public class ClassicsFooter extends TextView {
    public ClassicsFooter(Context context) { super(context); }
}
