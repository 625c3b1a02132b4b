package com.lorlabex.tools;

public final class NumberUtil {

    private NumberUtil() {
    }

    /** The number that the text holds, or 0 for an empty or malformed text. */
    public static float toFloat(String text) {
        try {
            return Float.parseFloat(text.trim());
        } catch (Exception e) {
            return 0f;
        }
    }
}
