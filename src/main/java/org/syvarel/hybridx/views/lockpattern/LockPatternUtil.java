package org.syvarel.hybridx.views.lockpattern;

import java.util.List;

/**
 * Conversions of {@link LockPatternView} patterns.
 */
public final class LockPatternUtil {

    private LockPatternUtil() {
    }

    /** The dots' numbers (0 to 8, row by row) in drawing order, e.g. "01258". */
    public static String patternToString(List<LockPatternView.Cell> pattern) {
        StringBuilder builder = new StringBuilder();
        for (LockPatternView.Cell cell : pattern) {
            builder.append(cell.row * 3 + cell.column);
        }
        return builder.toString();
    }
}
