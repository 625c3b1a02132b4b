package com.lorlabex.giftstore.util;

import com.lorlabex.tools.StrUtil;

/**
 * String helpers for the gift store's text templates.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /** The template filling of the tools, StrUtil.format: every target replaced in one pass. */
    public static String replace(String text, String[] targets, String... values) {
        return StrUtil.format(text, targets, values);
    }
}
