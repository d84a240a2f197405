package org.syvarel.hybridx.views.lockpattern;

import java.util.List;

// SKELETON
public final class LockPatternUtil {
    public static String patternToString(List<LockPatternView.Cell> pattern) { return ""; }
}
