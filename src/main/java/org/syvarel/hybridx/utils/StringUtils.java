package org.syvarel.hybridx.utils;

/**
 * Checks on the text values that media metadata gives.
 */
public final class StringUtils {
    private StringUtils() {}

    /**
     * True only for a non-empty string of the digits 0 to 9.
     */
    public static boolean isNumeric(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }
}
