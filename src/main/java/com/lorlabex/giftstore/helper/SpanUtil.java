package com.lorlabex.giftstore.helper;

import android.text.SpannableString;
import android.text.Spanned;

public final class SpanUtil {

    private SpanUtil() {
    }

    /**
     * Sets the span over the last occurrence of target in text (the callers style a suffix); does
     * nothing when text does not contain it.
     */
    public static void setSpan(SpannableString text, String target, Object span) {
        if (target == null || target.isEmpty()) {
            return;
        }
        int start = text.toString().lastIndexOf(target);
        if (start >= 0) {
            text.setSpan(span, start, start + target.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
