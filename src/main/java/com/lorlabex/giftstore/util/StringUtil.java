package com.lorlabex.giftstore.util;

/**
 * String helpers for the gift store's text templates.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Replaces every occurrence of targets[i] in text with values[i], in one pass over the text, so
     * a value that itself contains a placeholder is not replaced again. For example "{0} x{1}" with
     * {"{0}","{1}"} and "Gold", "5" gives "Gold x5". A target without a value, or a null value, is
     * replaced with "". A null text gives "".
     */
    public static String replace(String text, String[] targets, String... values) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        int i = 0;
        outer:
        while (i < text.length()) {
            for (int t = 0; t < targets.length; t++) {
                String target = targets[t];
                if (target != null && !target.isEmpty() && text.startsWith(target, i)) {
                    String value = t < values.length ? values[t] : null;
                    sb.append(value == null ? "" : value);
                    i += target.length();
                    continue outer;
                }
            }
            sb.append(text.charAt(i));
            i++;
        }
        return sb.toString();
    }
}
